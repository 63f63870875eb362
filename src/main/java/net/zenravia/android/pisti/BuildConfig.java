package net.zenravia.android.pisti;

public final class BuildConfig {
    /** Whether the build type is debug or not */
    public static final boolean DEBUG = false;
    /** The application Id */
    public static final String APPLICATION_ID = "net.zenravia.android.pisti";
    /** The build type */
    public static final String BUILD_TYPE = "release";
    /** The version code */
    public static final int VERSION_CODE = 5357;
    /** The version name */
    public static final String VERSION_NAME = "1.9.1";
}

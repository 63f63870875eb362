package L;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for an outside EXIF reader that can't be had under this name. It hands the reading on
 * to android.media.ExifInterface, which is kept in f.
 */
public class g_2 {

	public final ExifInterface f;

	public g_2(InputStream in) throws IOException {
		f = new ExifInterface(in);
	}

	/**
	 * @return The attribute of the tag, or null when the image has no such tag
	 */
	public c_2 c(String tag) {
		return f.getAttribute(tag) == null ? null : new c_2(tag);
	}
}

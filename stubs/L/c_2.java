package L;

import android.media.ExifInterface;

/**
 * Stand-in for an outside EXIF attribute that can't be had under this name: one tag of the data
 * that g_2 read.
 */
public class c_2 {

	private final String tag;

	c_2(String tag) {
		this.tag = tag;
	}

	/**
	 * @return The attribute's value as an int
	 * @throws NumberFormatException when the value isn't a number
	 */
	public int e(ExifInterface data) {
		return Integer.parseInt(data.getAttribute(tag).trim());
	}
}

package org.velritor.extension.nativ;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.velritor.extension.Extension;

/**
 * Bitmap helpers for the photo picker: decoding within a size limit, EXIF rotation and thumbnail
 * cropping.
 */
public class Util {

	/**
	 * Crop and scale bitmap to thumbnail size
	 * @param bitmap Bitmap source
	 * @param outWidth Output width
	 * @param outHeight Output height
	 * @return Bitmap result
	 * */
	public static Bitmap createThumbnail(Bitmap bitmap, int outWidth, int outHeight) {
		int ox = 0;
		int oy = 0;

		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();

		// Trim a 2px border from larger images
		if (bw > 16) {
			bw -= 4;
			ox += 2;
		}

		if (bh > 16) {
			bh -= 4;
			oy += 2;
		}

		double aspectWidth = (bw * 1. / outWidth);
		double aspectHeight = (bh * 1. / outHeight);
		// Picks the smaller ratio, so the scaled image covers the whole output, and the excess is
		// cropped. Example: 1004x804 trimmed to 1000x800, with 100x100 out, gives ratios 10 and 8,
		// so scale is 8. Scaled size is 125x100, so the width is cropped to 800 at ox 102, which
		// gives 100x100.
		double scale = aspectWidth > aspectHeight ? aspectHeight : aspectWidth;

		// A zero-sized source or a negative output size gives scale <= 0, which is treated as 1.
		if (scale <= 0) {
			scale = 1;
		}

		int scaledWidth = (int) ((bw / scale) + 0.5);
		int scaledHeight = (int) ((bh / scale) + 0.5);

		int cropHeight = bh;

		if (scaledHeight > outHeight) {
			cropHeight = (int) ((outHeight * scale) + 0.5);
			// Vertical crop keeps one third of the excess above and two thirds below. Horizontal
			// crop is centred.
			oy += (bh - cropHeight) / 3;
		}

		int cropWidth = bw;

		if (scaledWidth > outWidth) {
			cropWidth = (int) ((outWidth * scale) + 0.5);
			ox += (bw - cropWidth) / 2;
		}

		Matrix matrix = new Matrix();
		double matrixScale = (1. / scale);
		matrix.postScale((float) matrixScale, (float) matrixScale);

		return Bitmap.createBitmap(
			bitmap,
			ox,
			oy,
			cropWidth,
			cropHeight,
			matrix,
			true
		);
	}

	/**
	 * Load and scale bitmap on source size
	 * @param photoUri Source uri
	 * @param maxDimens Limit width and height
	 * @return Bitmap
	 * */
	public static Bitmap decodeBitmapAndApplyExifRotation(Uri photoUri, int maxDimens) {
		Point size = getBitmapDimensions(photoUri);

		if (size == null) {
			return null;
		}

		// Integer ratio for inSampleSize, which BitmapFactory rounds down to a power of two.
		// Example: 4000x3000 with a limit of 1024 gives 3, so the decode is 2000x1500. 0 (image
		// under the limit) acts as 1.
		int scaleFactor = maxDimens > 0 ?
			Math.max(size.x / maxDimens, size.y / maxDimens) :
			1;

		Bitmap bitmap = readBitmapWithScaleFactor(photoUri, scaleFactor);

		if (bitmap == null) {
			return null;
		}

		boolean scaleBitmap = (bitmap.getWidth() > maxDimens) || (bitmap.getHeight() > maxDimens);

		// A limit of 0 or less turns off all downscaling.
		if (maxDimens > 0 && scaleBitmap) {
			bitmap = scaleBitmap(bitmap, maxDimens);
		}

		// Rotation runs after scaling, so it works on the smaller bitmap.
		bitmap = rotateIfNeeded(bitmap, photoUri);

		return bitmap;
	}

	/**
	 * Get original image size
	 * @param photoUri URI of required image
	 * @return Point original image width and height, null if error
	 * */
	private static Point getBitmapDimensions(Uri photoUri) {
		try {
			Point result = null;
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			// Reads only the image header, so no pixel memory is used.
			bounds.inJustDecodeBounds = true;

			// Each step opens a new stream because decoding uses up the one before.
			InputStream is = Extension.mainActivity.getContentResolver().openInputStream(photoUri);
			if (is != null) {
				BitmapFactory.decodeStream(is, new Rect(), bounds);
				is.close();
				result = new Point(bounds.outWidth, bounds.outHeight);
			}
			return result;
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Scales down the bitmap
	 * @param photoUri URI of required image
	 * @param scaleFactor Needed scale param
	 * @return Scaled bitmap or null if error
	 * */
	private static Bitmap readBitmapWithScaleFactor(Uri photoUri, int scaleFactor) {
		try {
			Bitmap result = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scaleFactor;

			InputStream is = Extension.mainActivity.getContentResolver().openInputStream(photoUri);
			if (is != null) {
				result = BitmapFactory.decodeStream(is, new Rect(), options);
				is.close();
			}
			return result;
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Rotate bitmap
	 * @param photo Source image
	 * @param photoUri Source uri
	 * @return Bitmap result
	 * */
	private static Bitmap rotateIfNeeded(Bitmap photo, Uri photoUri) {
		try {
			InputStream in = Extension.mainActivity.getContentResolver().openInputStream(photoUri);
			if (in == null) {
				return photo;
			}
			ExifInterface exif;
			try {
				exif = new ExifInterface(in);
			} finally {
				in.close();
			}
			// ORIENTATION_NORMAL stands for no rotation. It is also the value when the tag is missing
			// or cannot be read.
			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			int rotationDegrees = exifToDegrees(rotation);
			if (rotationDegrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotationDegrees);
				Bitmap oldPhoto = photo;
				photo = Bitmap.createBitmap(
					photo,
					0,
					0,
					photo.getWidth(),
					photo.getHeight(),
					matrix,
					true
				);
				// The unrotated bitmap is recycled; the caller gets only the new one.
				oldPhoto.recycle();
			}
		} catch (Exception e) {
		}
		return photo;
	}

	/**
	 * Scales a bitmap
	 * @param photo Source image
	 * @param maxDimens Max allowed dimens
	 * @return Bitmap result
	 * */
	private static Bitmap scaleBitmap(Bitmap photo, int maxDimens) {
		// Scales by the larger ratio so both sides fit. Example: 2000x1500 with a limit of 1024
		// gives a ratio of about 1.953, and 1024x768.
		final double scaleValue = Math.max(photo.getWidth() * 1. / maxDimens, photo.getHeight() * 1. / maxDimens);
		Bitmap oldBitmap = photo;
		photo = Bitmap.createScaledBitmap(
			photo,
			(int) Math.round(photo.getWidth() / scaleValue),
			(int) Math.round(photo.getHeight() / scaleValue),
			true
		);
		oldBitmap.recycle();
		return photo;
	}

	/**
	 * Convert exif orientation to rotation degrees
	 * @param exifOrientation exif orientation
	 * @return Rotation degrees
	 * */
	public static int exifToDegrees(int exifOrientation) {
		// Only the pure rotations turn the image. Mirrored and unknown values give 0.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) { return 180; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) { return 270; }
		return 0;
	}
}

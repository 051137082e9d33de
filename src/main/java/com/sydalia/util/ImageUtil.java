/*
 * Bitmap helpers for scaling, rotating, loading from a file path and finding an image path from a
 * content Uri. The four getScaledBitmap variants differ in how the output size is chosen: by
 * factors, by fixed size with stretching, or by fitting within limits while keeping the aspect
 * ratio. loadScalledBitmapInaccurate reads only the image bounds first and then decodes with a
 * power-of-two sample size. Several methods catch OutOfMemoryError and return null or the input
 * bitmap.
 */
package com.sydalia.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtil
{
	// 按sx、sy缩放图片
	public static Bitmap getScaledBitmap4(Bitmap srcBitmap, float sx, float sy)
	{
		// The new size is the source size times the factors, for example 200x100 at 0.5 and 0.5
		// gives 100x50.
		int bmpWidth = srcBitmap.getWidth();
		int bmpHeight = srcBitmap.getHeight();
		// 设置图片缩放比例
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		// 进行图片缩放
		Bitmap resizedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
		return resizedBitmap;
	}

	public static Bitmap getScaledBitmap3(Bitmap srcBitmap, float sx, float sy, int theWidth, int theHeight)
	{
		// Draws the scaled source at the origin of a fixed-size canvas, so anything past the
		// target edges is cut off and uncovered area stays transparent.
		Matrix matrix = new Matrix();
		matrix.setScale(sx, sy);
		Bitmap bitmap = Bitmap.createBitmap(theWidth, theHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(srcBitmap, matrix, new Paint(Paint.DITHER_FLAG));
		return bitmap;
	}

	public static Bitmap getScaledBitmap2(Bitmap srcBitmap, int theWidth, int theHeight)
	{
		Matrix matrix = new Matrix();
		// The factors stretch the source to fill the target exactly, without keeping the aspect
		// ratio: 400x300 into 200x200 gives sx 0.5 and sy about 0.667.
		float sx = theWidth * 1.0f / srcBitmap.getWidth();
		float sy = theHeight * 1.0f / srcBitmap.getHeight();
		matrix.setScale(sx, sy);
		Bitmap bitmap = Bitmap.createBitmap(theWidth, theHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(srcBitmap, matrix, new Paint(Paint.DITHER_FLAG));
		return bitmap;
	}

	public static Bitmap getScaledBitmap1(Bitmap srcBitmap, int maxWidth, int maxHeight) throws OutOfMemoryError
	{
		Bitmap bitmapScaled = null;

		int bmpWitdh = srcBitmap.getWidth();
		int bmpHeight = srcBitmap.getHeight();

		// A source with zero width or height returns null. Otherwise the width is first set to
		// maxWidth, whether that scales up or down, and the height follows the ratio. If that
		// height is too tall, both sides are shrunk to fit maxHeight. For example, 800x600 with
		// limits 400x200 gives 400x300, then 266x200 after integer division.
		if (bmpWitdh > 0 && bmpHeight > 0)
		{
			int picWidth = bmpWitdh;
			int picHeight = bmpHeight;

			int targetWidth = maxWidth;
			int targetHeight = maxHeight;

			if (picWidth == targetWidth)
			{
				picWidth = targetWidth;
			}
			else if (picWidth < targetWidth)
			{
				picWidth = targetWidth;
				picHeight = picHeight * picWidth / bmpWitdh;
			}
			else
			{
				picWidth = targetWidth;
				picHeight = picHeight * targetWidth / bmpWitdh;
			}

			if (picHeight > targetHeight)
			{
				int tempHeight = picHeight;
				int tempWidth = picWidth;

				picHeight = targetHeight;
				picWidth = tempWidth * picHeight / tempHeight;
			}

			bitmapScaled = Bitmap.createScaledBitmap(srcBitmap, picWidth, picHeight, true);
		}
		return bitmapScaled;
	}

	public static Bitmap getScaledBitmapByHeight(Bitmap srcBitmap, int theHeight) throws OutOfMemoryError
	{
		// The width follows the height ratio, for example 300x200 scaled to height 100 gives a
		// width of 150.
		int width = srcBitmap.getWidth() * theHeight / srcBitmap.getHeight();
		return Bitmap.createScaledBitmap(srcBitmap, width, theHeight, true);
	}

	public static Bitmap getScaledBitmapByHeight(Bitmap srcBitmap, int theHeight, int maxWidth)
			throws OutOfMemoryError
	{
		int width = srcBitmap.getWidth() * theHeight / srcBitmap.getHeight();
		// Past this cap the aspect ratio is no longer kept.
		if (width > maxWidth)
		{
			width = maxWidth;
		}
		return Bitmap.createScaledBitmap(srcBitmap, width, theHeight, true);
	}

	public static Drawable BitmapToDrawable(Bitmap bmp)
	{
		return new BitmapDrawable(bmp);
	}

	/**
	 * 根据uri根据ContentProvider的uri查找图片的路径
	 */
	public static String getImagePathFromUri(Context ctx, Uri uri)
	{
		// Without a cursor the uri path is used. Otherwise the data column of the first row is the
		// path, or null when there is no row.
		String filePath;
		Cursor cursor = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null)
		{
			filePath = uri.getPath();
		}
		else
		{
			filePath = cursor.moveToFirst() ? cursor.getString(0) : null;
			cursor.close();
		}
		return filePath;
	}

	public static Bitmap loadScalledBitmapInaccurate(String path, int targetWidth, int targetHeight)
	{
		Bitmap temp = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		if (U.debugFlag) U.dout("[loadScalledBitmapInaccurate] : scalled!!!");

		int scale = 1;
		// Non-positive targets leave the scale at 1, so the full image is decoded.
		if (targetWidth > 0 && targetHeight > 0)
		{
			int maxSize = targetHeight >= targetWidth ? targetHeight : targetWidth;
			if (options.outHeight > targetHeight || options.outWidth > targetWidth)
			{
				// Picks the power of two nearest to the ratio of the larger source side to the
				// larger target side. For a 4000x3000 source and an 800x600 target, 800/4000 is
				// 0.2, log 0.2 over log 0.5 is about 2.32, which rounds to 2, so the scale is 4
				// and the result is about 1000x750.
				scale = (int) Math.pow(2.0D,
						Math.round(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth))
								/ Math.log(0.5D)));
			}
			else
			{
				// Here the source is no larger than the target, so each integer quotient is 0 or
				// 1, and 0 is raised to 1 below.
				scale = (int) Math.min(Math.floor(options.outWidth / targetWidth), Math.floor(options.outHeight
						/ targetHeight));
			}
		}
		if (scale <= 0)
		{
			scale = 1;
		}
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;

		try
		{
			temp = BitmapFactory.decodeFile(path, options);
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory yields null instead of throwing.
			U.dout("[ImageUtil] loadScalledBitmapInaccurate OutOfMemoryError");
		}

		return temp;
	}

	/**
	 * Rotate the bitmap by degrees.
	 * 
	 * @param b
	 *            The Bitmap to rotate.
	 * @param degrees
	 *            The degrees to rotate.
	 * @return The rotated Bitmap.
	 */
	public static Bitmap rotate(Bitmap b, int degrees)
	{
		if (U.debugFlag) U.dout("[ImageUtil] rotate: " + degrees);

		// Degrees of 0 or a null bitmap return the input unchanged.
		if (degrees != 0 && b != null)
		{
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			try
			{
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				// When a new bitmap is made, the source is recycled, so callers must use only the
				// returned bitmap afterwards; running out of memory leaves the source as the
				// result.
				if (b != b2)
				{
					b.recycle();
					b = b2;
				}
			}
			catch (OutOfMemoryError ex)
			{
			}
		}
		return b;
	}
}

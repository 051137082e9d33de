package com.sydalia.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FileUtil
{
	public static final String TEMP_FOLDER_NAME = "temp";

	/**
	 * External storage plus G.PROJECT_FOLDER_NAME, ending with a separator.
	 */
	public static String getProjectFolderPath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ G.PROJECT_FOLDER_NAME + File.separator;
	}

	/**
	 * 临时文件夹, created when missing; ends with a separator.
	 */
	public static String getTempFolder()
	{
		return G.createSubFloder(TEMP_FOLDER_NAME);
	}

	public static boolean isFileExist(String filepath)
	{
		return filepath != null && new File(filepath).isFile();
	}

	public static boolean deleteFile(String filepath)
	{
		return filepath != null && new File(filepath).delete();
	}

	/**
	 * In bytes, 0 when the file is missing.
	 */
	public static long getFileSize(String filepath)
	{
		return filepath == null ? 0 : new File(filepath).length();
	}

	/**
	 * In bytes, 0 for a missing or recycled bitmap.
	 */
	public static int getMemorySizeOfBitmap(Bitmap bmp)
	{
		if (bmp == null || bmp.isRecycled())
		{
			return 0;
		}
		return bmp.getRowBytes() * bmp.getHeight();
	}

	public static boolean isMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Bytes free on the file system holding path, 0 when it can't be read.
	 */
	public static long getAvailaleSize(String path)
	{
		try
		{
			StatFs stat = new StatFs(path);
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}

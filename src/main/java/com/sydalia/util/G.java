/*
 * Holds app-wide constants and helpers: folder paths under PROJECT_FOLDER_PATH, one reused Toast,
 * screen-density values filled once from an Activity, and a device id kept in Setting.
 */
package com.sydalia.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.sydalia.main.Setting;

import java.io.File;

public class G
{
	public static final int APPID = 1;
	public static final String APPNAME = "cmdLsbk";

	public static final String PROJECT_FOLDER_NAME = "BeautyLondon";
	public static final String PROJECT_FOLDER_PATH = FileUtil.getProjectFolderPath();

	/**
	 * Zero means not yet set; initStatics fills this and CHOICE_BOX_TOP only while it is still
	 * zero.
	 */
	public static float DENSITY = 0;
	public static int CHOICE_BOX_TOP = 1;

	/**
	 * 建立临时文件夹
	 */
	public static String createSubFloder(String guid)
	{
		// This path ends with a separator, unlike the one from getSubFloderPath, so the two
		// strings differ for the same guid.
		String path = PROJECT_FOLDER_PATH + guid + File.separator;

		File f = new File(path);
		if (!f.exists())
		{
			f.mkdirs();
		}
		return path;
	}

	/**
	 * 获得临时文件夹路径
	 */
	public static String getSubFloderPath(String guid)
	{
		String path = PROJECT_FOLDER_PATH + guid;
		return path;
	}

	private static Toast g_toast = null;

	public static void showToast(Context ctx, int strSid)
	{
		if (ctx != null)
		{
			// Cancelling and reusing the one Toast replaces the message on screen instead of
			// stacking toasts.
			if (g_toast != null)
			{
				g_toast.cancel();
				g_toast.setText(strSid);
			}
			else
			{
				g_toast = Toast.makeText(ctx, strSid, Toast.LENGTH_SHORT);
			}
			g_toast.show();
		}
	}

	public static void initStatics(Activity activity)
	{
		if (DENSITY == 0)
		{
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			DENSITY = dm.density;
			// 44 density units in pixels, for example density 2.0 gives 88.
			CHOICE_BOX_TOP = (int) (44 * DENSITY);
		}
	}

	/**
	 * 获得设备id
	 */
	public static String getUid(Context ctx)
	{
		Setting setting = Setting.getInstance(ctx);
		String uid = setting.getUid();

		// An empty stored id is replaced by the IMEI, or by a random GUID when that is null, and
		// the choice is saved so later calls return the same id.
		if (TextUtils.isEmpty(uid))
		{
			uid = U.getImei(ctx);
			if (uid == null)
			{
				uid = RandomGUID.createGuid();
			}
			setting.setUid(uid);
		}
		return uid;
	}
}

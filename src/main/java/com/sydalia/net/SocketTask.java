/*
 * Runs one server request or picture download on an AsyncTask worker thread and reports back
 * through a SocketTaskListener. A non-null save path selects a picture download, whose result is
 * that path. A null save path selects a named function call, whose result is the reply text. When
 * a TaskMgr is set, its shared Communicator is used and each call is retried once after
 * reconnecting; otherwise the static Communicator calls are used. The listener hears
 * onPreExecuteRunsOnUI first, then onResponse on the worker thread, then onPosExecuteRunsOnUI with
 * the id on the UI thread.
 */
package com.sydalia.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.sydalia.util.G;
import com.sydalia.util.U;

public class SocketTask extends AsyncTask<Void, Integer, String>
{
	/**
	 * Negative codes reserved for doError, which hands them to the listener together with this
	 * task's id.
	 */
	public static final int SC_UNKNOWN_ERROR = -1;
	public static final int SC_NET_EXCEPTION = -2;
	public static final int SC_NOT_ENOUGH_SPACE = -3;

	private int mId;
	private String mFunctionName;
	private String mInput;
	private SocketTaskListener mClientListener;

	private TaskMgr mTaskMgr;
	private String mFilePath;

	public SocketTask(int id, String functionName, String input, String saveFilepath, SocketTaskListener listener)
	{
		mId = id;
		mFunctionName = functionName;
		mInput = input;
		mFilePath = saveFilepath;
		mClientListener = listener;
	}

	public void setTaskMgr(TaskMgr mgr)
	{
		mTaskMgr = mgr;
	}

	/**
	 * The listener is cleared before cancelling, so callbacks that check it afterwards are skipped
	 * even if the worker thread keeps running; any exception from cancelling is swallowed.
	 */
	public void cancel()
	{
		mClientListener = null;
		try
		{
			super.cancel(true);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onPreExecute()
	{
		if (mClientListener != null)
		{
			mClientListener.onPreExecuteRunsOnUI();
		}
	}

	@Override
	protected String doInBackground(Void... params)
	{
		if (U.debugFlag) U.dout("[SocketTask] doInBackground input:" + mInput);

		String result = null;
		try
		{
			Communicator con = null;
			if (mTaskMgr != null)
			{
				con = mTaskMgr.getCommunicator();
			}

			if (isDownloadPic())
			{
				if (con != null)
				{
					// A failed first download is taken to mean a dropped picture connection, so
					// the code reconnects and tries exactly once more; the path is returned only
					// on success.
					boolean isOk = con.downloadPictureNoStatic(G.APPID, mInput, mFilePath);
					if (!isOk)
					{
						con.connectForPic();
						isOk = con.downloadPictureNoStatic(G.APPID, mInput, mFilePath);
					}
					if (isOk)
					{
						result = mFilePath;
					}
				}
				else
				{
					if (Communicator.downloadPicture(G.APPID, mInput, mFilePath))
					{
						result = mFilePath;
					}
				}
			}
			else
			{
				if (con != null)
				{
					result = con.requestNoStatic(G.APPNAME, mFunctionName, mInput);
					// A null reply counts as a dropped connection and gets one reconnect and
					// retry; a second null is passed on as the result.
					if (result == null)
					{
						con.connect();
						result = con.requestNoStatic(G.APPNAME, mFunctionName, mInput);
					}
				}
				else
				{
					result = Communicator.request(G.APPNAME, mFunctionName, mInput);
				}
			}

			// This callback runs on the worker thread, before onPostExecute, and its boolean
			// return is ignored.
			if (mClientListener != null)
			{
				mClientListener.onResponse(result);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Exceptions are printed and not passed on, and whatever result held at that moment is still
		// returned.
		return result;
	}

	/**
	 * The mode depends only on whether a save path was given.
	 */
	private boolean isDownloadPic()
	{
		return mFilePath != null;
	}

	public static String getCharset()
	{
		return "UTF-8";
	}

	/**
	 * Forwards an error code with this task's id, and only while the task has not been cancelled
	 * through cancel().
	 */
	protected void doError(int value)
	{
		if (mClientListener != null)
		{
			mClientListener.onError(value, mId);
		}
	}

	/**
	 * Receives whatever doInBackground returned, null included; after cancel() the cleared
	 * listener means nothing is called.
	 */
	@Override
	protected void onPostExecute(String response)
	{
		if (mClientListener != null)
		{
			mClientListener.onPosExecuteRunsOnUI(mId, response);
		}
	}

	/**
	 * 判断当前是否是3g
	 */
	public static boolean isMobileActive(Context context)
	{
		// True only when the active network is of mobile type; a null context or no active network
		// gives false.
		boolean result = false;
		if (context != null)
		{
			// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 获取网络连接管理的对象
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null)
			{
				if (info.getType() == ConnectivityManager.TYPE_MOBILE)// 当前使用2G/3G/4G网络
				{
					result = true;
				}
			}
		}
		return result;
	}
}

/*
 * Callbacks for a SocketTask: pre and post hooks on the UI thread, a worker-thread response hook,
 * and errors reported with a task id.
 */
package com.sydalia.net;

import java.io.InputStream;

public interface SocketTaskListener
{
	public void onPreExecuteRunsOnUI();

	public void onPosExecuteRunsOnUI(int id, String result);

	public boolean onResponse(String responseBody);
	
	public boolean onResponse(InputStream is, int contentLength);
	
	public boolean onError(int error, int id);
}

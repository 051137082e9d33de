/*
 * Holds one queued request for TaskMgr; a non-null saveFilepath makes its SocketTask a picture
 * download, while itemIndex is kept here but not given to SocketTask.
 */
package com.sydalia.net;

public class TaskInfo
{
	public int id;
	public String functionName;
	public String input;
	public String saveFilepath;
	public int itemIndex;

	public TaskInfo(int id, String functionName, String input, String saveFilepath, int itemIndex)
	{
		this.id = id;
		this.functionName = functionName;
		this.input = input;
		this.saveFilepath = saveFilepath;
		this.itemIndex = itemIndex;
	}
}

/*
 * Queues requests and runs them one at a time as SocketTasks that share one lazily created
 * Communicator. mCurTaskInfo is the busy flag: excuteNext starts a task only when it is null and
 * sets it. It stays set until the caller invokes onOneTaskFinish, and nothing here starts the next
 * task by itself, so the caller must call excuteNext again. addTaskFirst lets a request jump the
 * queue. onDestroy drops the listener, clears the queue and disconnects the Communicator.
 */
package com.sydalia.net;

import com.sydalia.main.HomeActivity;
import com.sydalia.util.U;

import java.util.LinkedList;

public class TaskMgr
{
	private LinkedList<TaskInfo> mLinkedTasks = new LinkedList<TaskInfo>();
	private SocketTaskListener mNetTaskListener;
	private TaskInfo mCurTaskInfo;
	private Communicator mCon;
	
	public TaskMgr(SocketTaskListener l)
	{
		mNetTaskListener = l;
	}

	public void addTask(int id, String functionName, String input, String saveFilepath, int itemIndex)
	{
		TaskInfo task = new TaskInfo(id, functionName, input, saveFilepath, itemIndex);
		mLinkedTasks.add(task);
	}

	public void addTaskFirst(int id, String functionName, String input, String saveFilepath, int itemIndex)
	{
		TaskInfo task = new TaskInfo(id, functionName, input, saveFilepath, itemIndex);
		mLinkedTasks.addFirst(task);
	}

	private TaskInfo nextTask()
	{
		return (mLinkedTasks.isEmpty()) ? null : mLinkedTasks.removeFirst();
	}

	public void onOneTaskFinish()
	{
		if (U.debugFlag) U.dout("[TaskMgr] onOneTaskFinish:");
		// Only clears the busy flag; the next queued task waits for an explicit excuteNext.
		mCurTaskInfo = null;
	}

	public void excuteNext()
	{
		if (U.debugFlag) U.dout("[TaskMgr] excuteNext");
		
		// While a task is current this call does nothing; with an empty queue mCurTaskInfo stays
		// null, so the manager stays idle.
		if (!isWorking())
		{
			TaskInfo info = nextTask();
			if (info != null)
			{
				SocketTask task = new SocketTask(info.id, info.functionName, info.input, info.saveFilepath,
						mNetTaskListener);
				// Passing the manager makes the task use the shared Communicator and its
				// reconnect-and-retry path.
				task.setTaskMgr(this);
				task.execute();
			}
			mCurTaskInfo = info;
		}
	}

	public TaskInfo getCurTaskInfo()
	{
		return mCurTaskInfo;
	}

	public boolean isWorking()
	{
		return (mCurTaskInfo != null);
	}

	public boolean isRequestingItemList()
	{
		return (mCurTaskInfo != null && mCurTaskInfo.id == HomeActivity.REQUEST_ITMES);
	}

	/**
	 * Starts at once, ignoring the queue and the busy flag; without setTaskMgr the task uses the
	 * static Communicator calls.
	 */
	public void excuteTask(TaskInfo info)
	{
		SocketTask task = new SocketTask(info.id, info.functionName, info.input, info.saveFilepath, mNetTaskListener);
		task.execute();
	}

	public void clearTaskList()
	{
		if (mLinkedTasks != null)
		{
			mLinkedTasks.clear();
		}
	}

	public LinkedList<TaskInfo> getTaskList()
	{
		return mLinkedTasks;
	}

	/**
	 * Tasks already started keep the listener they were built with, so clearing the field here
	 * stops only tasks created later.
	 */
	public void onDestroy()
	{
		mNetTaskListener = null;
		clearTaskList();
		
		if (mCon != null)
		{
			mCon.disconnectedForCommom();
			mCon.disconnectedForPic();
			mCon = null;
		}
	}

	/**
	 * Called from a task's worker thread through doInBackground; the first call creates the
	 * Communicator, and later calls return the same one until onDestroy.
	 */
	public Communicator getCommunicator()
	{
		if (mCon == null)
		{			
			mCon = new Communicator();
		}
		return mCon;
	}
}

/*
 * Stores app settings in a private SharedPreferences file, read once into the fields of a single
 * shared instance. Getters return the cached fields. Setters change the field at once but only
 * stage the write on a shared editor, which reaches storage when commit() runs.
 */
package com.sydalia.main;

import android.content.Context;
import android.content.SharedPreferences;

public class Setting {
	private static final String SETTING_NAME = "my_setting";
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mCurEditor;
	private static Setting setting = null;
	
	private static final String UID = "uid";
	
	private static final String FIRST_TIME_FLAG = "firsttime";
	private boolean mIsFirstTime;

	private static final String LAST_READ_ITEM_INDEX = "last_read";
	private int mLastIndex;
	
	private String mUid;
	
	private Setting(){
	}
	
	/**
	 * Defaults when a key is absent: first launch true, last index 0, uid null.
	 */
	private void init(Context ctx){
		mPrefs = ctx.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
		setting.mIsFirstTime = mPrefs.getBoolean(FIRST_TIME_FLAG, true);
		setting.mLastIndex = mPrefs.getInt(LAST_READ_ITEM_INDEX, 0);
		setting.mUid = mPrefs.getString(UID, null);
	}
	
	public static Setting getInstance(Context ctx){
		if(setting != null)
			return setting; 
	
		setting = new Setting();
		setting.init(ctx);
		return setting;
	}
	
	/**
	 * Creates the instance only if none exists; a context passed later is ignored.
	 */
	public static void initInstance(Context ctx){
		if(setting == null){
			setting = new Setting();
			setting.init(ctx);
		}
	}
	
	private SharedPreferences.Editor getEditor(){
		if(mCurEditor == null){
			mCurEditor = mPrefs.edit();
		}
		return mCurEditor;
	}
	
	/**
	 * Writes synchronously and drops the editor, so the next setter starts a new one; until this
	 * runs, staged values are only in memory.
	 */
	public void commit(){
		if(mCurEditor != null){
			mCurEditor.commit();
			mCurEditor = null;
		}
	}
	
	public void setFirstTimeFlag(boolean b){
		getEditor().putBoolean(FIRST_TIME_FLAG, b);
		mIsFirstTime = b;
	}
	
	public boolean isFirstTimeLaunch(){
		return mIsFirstTime;
	}

	public void setLastReadItemIndex(int index){
		getEditor().putInt(LAST_READ_ITEM_INDEX, index);
		mLastIndex = index;
	}
	
	public int getLastReadItemIndex(){
		return mLastIndex;
	}

	/**
	 * @return the uid
	 */
	public String getUid() {
		return mUid;
	}

	/**
	 * @param uid the uid to set
	 */
	public void setUid(String uid) {
		getEditor().putString(UID, uid);
		mUid = uid;
	}
}

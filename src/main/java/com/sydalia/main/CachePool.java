/*
 * Keeps decoded bitmaps in memory as a least-recently-used cache keyed by a string, which is a
 * file path when entries come through loadBitmap. A HashMap finds entries by key, and a LinkedList
 * holds entries in recency order with the most recent at the head. mCacheSizeOfBmp keeps a byte
 * total that leaves out the shared default thumbnail. A read moves its entry to the head, and each
 * addition to the list evicts from the tail until the total fits MAX_BMP_CACHE_SIZE. Release,
 * eviction and clear recycle the affected bitmaps, so callers must not keep drawing a bitmap after
 * its entry leaves the pool.
 */
package com.sydalia.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.sydalia.beautylondon.R;
import com.sydalia.util.FileUtil;
import com.sydalia.util.U;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class CachePool {

	/**
	 * Byte budget for cached bitmaps. It is public and non-final, so a change at runtime is
	 * checked on the next addCacheInfoToList.
	 */
	public static int MAX_BMP_CACHE_SIZE = 20 * 1000 * 1000;
	
	private HashMap<String,CacheInfo> mHash;
	private LinkedList<CacheInfo> mCacheLinkedList;
	private Bitmap mDefaultThumb;
	/**
	 * Running byte total: addCacheInfoToList adds to it, releaseBitmap and releaseCacheFromTail
	 * subtract from it, and clear resets it to zero.
	 */
	private long mCacheSizeOfBmp;
	
	public CachePool(Context ctx) {
		mHash = new HashMap<String,CacheInfo>();
		mCacheLinkedList = new LinkedList<CacheInfo>();
		mDefaultThumb = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bg_click_to_download);
		mCacheSizeOfBmp = 0;
	}
	
	public Bitmap getBitmap(String guid) {
		
		if (U.debugFlag)
			U.dout("[CachePool]getBitmap: " + guid);
		
		if (mHash.containsKey(guid)) {
			CacheInfo ci = mHash.get(guid);
			if (ci != null) {
				// A hit counts as a use, so the entry moves to the head and becomes the last one
				// to be evicted.
				moveToHeadOfList(ci);
				return ci.bmp;
			}
		}
		return null;
	}
	
	private void moveToHeadOfList(CacheInfo ci) {
		if (mCacheLinkedList != null) {
			// remove walks the list and matches by identity, because CacheInfo does not override
			// equals, so each hit costs one pass over the list.
			mCacheLinkedList.remove(ci);
			mCacheLinkedList.addFirst(ci);
		}
	}
	
	public Bitmap loadBitmap(String filepath) {
		// Any existing entry for the path is released first, which recycles its old bitmap, so a
		// reload does not leave two entries or count the same path's bytes twice.
		if (mHash.containsKey(filepath)) {
			releaseBitmap(filepath);
		}
		try {
			if (FileUtil.isFileExist(filepath)) {
				Bitmap bitmap = BitmapFactory.decodeFile(filepath);
				CacheInfo cinfo = new CacheInfo(bitmap,filepath);
				addToHash(cinfo);
				addCacheInfoToList(cinfo);
				return bitmap;
			}
		}
		catch (OutOfMemoryError e) {
			if (U.debugFlag)
				U.dout("[CachePool]OutOfMemoryError !!!!!!!!!!!");
		}
		return null;
	}
	
	public void releaseBitmap(String guid) {
		if (mHash.containsKey(guid)) {
			CacheInfo ci = mHash.remove(guid);
			if (ci != null) {
				mCacheLinkedList.remove(ci);
				// The default thumbnail was never added to the total, so it is not subtracted here
				// either.
				if (ci.bmp != null && ci.bmp != mDefaultThumb) {
					mCacheSizeOfBmp -= FileUtil.getMemorySizeOfBitmap(ci.bmp);
				}
				ci.releaseBitmap();
			}
		}
	}
	
	public void addToHash(CacheInfo info) {
		mHash.put(info.guid, info);
	}
	
	public void addCacheInfoToList(CacheInfo cinfo) {
		mCacheLinkedList.addFirst(cinfo);
		if (cinfo.bmp != mDefaultThumb) {
			mCacheSizeOfBmp += FileUtil.getMemorySizeOfBitmap(cinfo.bmp);
			if (U.debugFlag)
				U.dout("[CachePool]Current cache size: " + mCacheSizeOfBmp);
			// evict least recently used entries until the cache fits, but never the one just added
			while(mCacheSizeOfBmp > MAX_BMP_CACHE_SIZE && mCacheLinkedList.size() > 1) {
				if (U.debugFlag)
					U.dout("[CachePool]---------------Cache size excceed limit!!!!!!");
				// Example: with the 20,000,000-byte limit and three 8,000,000-byte bitmaps added
				// in turn, the third brings the total to 24,000,000, so the oldest entry at the
				// tail is evicted, leaving 16,000,000.
				releaseCacheFromTail();
			}
		}
	}
	
	private void releaseCacheFromTail() {
		if (U.debugFlag)
			U.dout("[CachePool]releaseCacheFromTail");
		CacheInfo lastInfo = mCacheLinkedList.removeLast();
		if (lastInfo != null) {
			mHash.remove(lastInfo.guid);
			int size = FileUtil.getMemorySizeOfBitmap(lastInfo.bmp);
			mCacheSizeOfBmp -= size;
			lastInfo.releaseBitmap();
		}
	}
	
	public CacheInfo getCacheInfo(String guid) {
		return mHash.get(guid);
	}
	
	public void clear() {
		mHash.clear();
		mCacheSizeOfBmp = 0;
		Iterator<CacheInfo> iter = mCacheLinkedList.iterator();
		while (iter != null && iter.hasNext()) {
			CacheInfo info = iter.next();
			info.releaseBitmap();
		}
		mCacheLinkedList.clear();
	}
	
	public void release() {
		// Call this last, because besides clearing all entries it recycles the default thumbnail
		// and sets it to null.
		clear();
		if (mDefaultThumb != null && !mDefaultThumb.isRecycled()) {
			mDefaultThumb.recycle();
		}
		mDefaultThumb = null;
	}
	
	private class LoadCacheBitmapTask extends AsyncTask<LoadInfo, LoadInfo, Void> {
		
		@Override
		protected Void doInBackground(LoadInfo... linfos) {
			if (linfos != null) {
				if (U.debugFlag)
					U.dout("[CachePool]LoadCacheBitmapTask doInBackground:"+linfos.length);
				final int count = linfos.length;
				for (int i = 0; i < count; i++) {
					LoadInfo info = linfos[i];
					if (info != null)  {
						// Each key is registered in the map with a null bitmap before progress is
						// published. onProgressUpdate then looks the entry up again, and only
						// there does it reach the list.
						addToHash(new CacheInfo(null,info.guid));
						publishProgress(info);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(LoadInfo... values) {
			LoadInfo info = values[0];
			CacheInfo cinfo = getCacheInfo(info.guid);
			if (info != null && cinfo != null)  {
				View view = info.view;
				if (view != null && view instanceof ImageView) {
					((ImageView)view).setImageBitmap(cinfo.bmp);
					view.invalidate();
				}
				addCacheInfoToList(cinfo);
			}
		}
	}
	
	public class CacheInfo {
		public String guid;
		public Bitmap bmp;
		
		public CacheInfo(Bitmap b, String g) {
			bmp = b;
			guid = g;
		}
		public void releaseBitmap() {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			bmp = null;
		}
	}
	
	public class LoadInfo {
		String guid; 
		int thumbType;
		String thumbFilePath; // thumb filepath
		View view;
	}
	
}

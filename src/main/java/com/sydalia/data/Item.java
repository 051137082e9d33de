/*
 * Plain data holder for one item, filled and saved by DBUtil's favorite and temp table methods;
 * stateOfScore and stateOfImage take the constants declared here.
 */
package com.sydalia.data;

import com.sydalia.util.FileUtil;

public class Item {
	public int catogary ;
	public int item_id ;
	public String title ;
	public String text ;
	public String imgFilename ;
	public int score;
	public int stateOfScore ;
	
	public static final int STATE_SCORE_NONE = 0;//没有评分
	public static final int STATE_SCORE_DOING = 1;
	public static final int STATE_SCORE_DONE = 2;
	
	
	public int commentCounts;
	public boolean isFavorite;
	/**
	 * New items start as click-to-download until a stored state replaces it.
	 */
	public int stateOfImage = STATE_CLICK_TO_DOWNLOAD;
	
	public static final int STATE_DOWNLOADING = 0;
	public static final int STATE_DOWNLOAD_SUCCESS = 1;
	public static final int STATE_DOWNLOAD_FAIL = 2;
	public static final int STATE_CLICK_TO_DOWNLOAD = 3;
	
	public boolean isScoring(){
		return stateOfScore == STATE_SCORE_DOING;
	}
	
	public boolean hasScored(){
		return stateOfScore == STATE_SCORE_DONE;
	}
	
	public boolean isFavorite(){
		return isFavorite;
	}
	
	public String getImageFilepath(){
		// Builds the path by plain concatenation onto the temp folder; deleteFiles removes this
		// same path.
		return FileUtil.getTempFolder() + imgFilename;
	}
	
	public String getCommentCountStr(){
		return "";
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void deleteFiles() {
        String filepath = getImageFilepath();
        FileUtil.deleteFile(filepath);
	}
}

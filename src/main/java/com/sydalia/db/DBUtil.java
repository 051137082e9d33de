package com.sydalia.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.sydalia.data.CatogaryInfo;
import com.sydalia.data.Item;
import com.sydalia.util.U;

import java.util.ArrayList;

/**
 * Static helpers over MyProvider's favorites, temp and category-list URIs. Item rows are keyed by
 * catogray_id plus item_id, and category rows by catogray_id alone. Every call runs on the
 * caller's thread.
 */
public class DBUtil {
	/**
	 * 查询我的收藏表中的内容
	 * @param ctx
	 * @param datas
	 */
    public static void queryFavoriteItems(Context ctx, ArrayList<Item> datas) {
    	if(U.debugFlag){
    		U.dout("[DBUtil]queryFavoriteItems: ");
    	}
    	
    	// Stuff I want to select
    	String[] projection = null;

    	// Where I want to select it from
    	Uri uri = MyProvider.CONTENT_URI_FAVORITE_ITEMS;

    	// Selection clause
    	String selection = null;

    	// Contains the where parameters
    	String[] selectionAgrs = null;

    	// Sort value
    	String sortOrder = "_id desc";

    	// Queries the provider and returns results
    	Cursor cursor = ctx.getContentResolver().query(
    	    uri,   // The content URI of the table
    	    projection,        // The columns to return for each row
    	    selection,            // Selection criteria
    	    selectionAgrs,            // Selection arguments
    	    sortOrder);         // The sort order for the returned rows

    	// A null cursor leaves datas untouched. Rows are appended, so the caller clears the list
    	// first if it wants only these rows.
    	if(null != cursor){
    		if(cursor.moveToFirst()){
    			do{
    				Item item = new Item();
    				// Column names must match the provider's schema exactly, including
    				// "catogray_id". getColumnIndex gives -1 for an unknown name, and reading
    				// index -1 fails.
    				item.catogary = cursor.getInt(cursor.getColumnIndex("catogray_id"));
    				item.item_id = cursor.getInt(cursor.getColumnIndex("item_id"));
    				item.title = cursor.getString(cursor.getColumnIndex("title"));
    				item.text = cursor.getString(cursor.getColumnIndex("text"));
    				item.imgFilename = cursor.getString(cursor.getColumnIndex("imagefile"));
            		
    				// Every row of the favorites table is a favorite, so the flag is set rather
    				// than read. Score, score state and comment count are not read and stay 0, and
    				// the image state stays STATE_CLICK_TO_DOWNLOAD.
    				item.isFavorite = true;
            		
            		datas.add(item);
    			}while(cursor.moveToNext());
    			
    		}
    		cursor.close();
    		cursor = null;
    	}  		
    }
    /**
     * 查询临时表中保存的条目。
     * @param ctx
     * @param datas
     */
    public static void queryTempItems(Context ctx, ArrayList<Item> datas){
    	
    	if(U.debugFlag){
    		U.dout("[DBUtil]queryTempItems: ");
    	}
    	// Stuff I want to select
    	String[] projection = null;

    	// Where I want to select it from
    	Uri uri = MyProvider.CONTENT_URI_TEMP_ITEMS;

    	// Selection clause
    	String selection = null;

    	// Contains the where parameters
    	String[] selectionAgrs = null;

    	// Sort value
    	//默认按照插入顺序
    	String sortOrder = null;

    	// Queries the provider and returns results
    	Cursor cursor = ctx.getContentResolver().query(
    	    uri,   // The content URI of the table
    	    projection,        // The columns to return for each row
    	    selection,            // Selection criteria
    	    selectionAgrs,            // Selection arguments
    	    sortOrder);         // The sort order for the returned rows

    	if(null != cursor){
    		if(cursor.moveToFirst()){
    			do{
    				Item item = new Item();
    				item.catogary = cursor.getInt(cursor.getColumnIndex("catogray_id"));
    				item.item_id = cursor.getInt(cursor.getColumnIndex("item_id"));
    				item.title = cursor.getString(cursor.getColumnIndex("title"));
    				item.text = cursor.getString(cursor.getColumnIndex("text"));
    				item.imgFilename = cursor.getString(cursor.getColumnIndex("imagefile"));
    				// "scroe" is the column name the inserts and updates also use, so all of them
    				// must change together.
    				item.score = cursor.getInt(cursor.getColumnIndex("scroe"));
    				// has_score holds one of Item's STATE_SCORE_* values, not a boolean.
    				item.stateOfScore = cursor.getInt(cursor.getColumnIndex("has_score"));	    		    		
    				item.commentCounts = cursor.getInt(cursor.getColumnIndex("commentcount"));
    				// insertTempItem stores 1 or 0; any value other than 1 reads as not favorite.
    				item.isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
    				// Holds one of Item's image STATE_* values, written by insertTempItem and
    				// updateImageStateOfTempItem.
    				item.stateOfImage = cursor.getInt(cursor.getColumnIndex("state_of_image"));
    				
    				datas.add(item);
    			}while(cursor.moveToNext());
    			
    		}
    		cursor.close();
    		cursor = null;
    	}  		    	
    }
    
    /**
     * 查询临时表中的最后一条纪录，没有则返回null
     * @param ctx
     * @return
     */
    public static Item queryTempLastItem(Context ctx){
    	
    	if(U.debugFlag){
    		U.dout("[DBUtil]queryTempLastItem: ");
    	}
    	// Stuff I want to select
    	String[] projection = null;

    	// Where I want to select it from
    	Uri uri = MyProvider.CONTENT_URI_TEMP_ITEMS;

    	// Selection clause
    	String selection = null;

    	// Contains the where parameters
    	String[] selectionAgrs = null;

    	// Sort value
    	//默认按照插入顺序
    	String sortOrder = null;

    	// Queries the provider and returns results
    	Cursor cursor = ctx.getContentResolver().query(
    	    uri,   // The content URI of the table
    	    projection,        // The columns to return for each row
    	    selection,            // Selection criteria
    	    selectionAgrs,            // Selection arguments
    	    sortOrder);         // The sort order for the returned rows

    	Item item = null;
    	if(null != cursor){
    		// With no sort order, "last" means the final row in the provider's default order. An
    		// empty table or a null cursor leaves the result null.
    		if(cursor.moveToLast()){
    			item = new Item();
    			item.catogary = cursor.getInt(cursor.getColumnIndex("catogray_id"));
    			item.item_id = cursor.getInt(cursor.getColumnIndex("item_id"));
    			item.title = cursor.getString(cursor.getColumnIndex("title"));
    			item.text = cursor.getString(cursor.getColumnIndex("text"));
    			item.imgFilename = cursor.getString(cursor.getColumnIndex("imagefile"));
    			item.score = cursor.getInt(cursor.getColumnIndex("scroe"));

    			item.stateOfScore = cursor.getInt(cursor.getColumnIndex("has_score"));	    		    		
    			item.commentCounts = cursor.getInt(cursor.getColumnIndex("commentcount"));
    			item.isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
    			item.stateOfImage = cursor.getInt(cursor.getColumnIndex("state_of_image"));
    		}
    		cursor.close();
    		cursor = null;
    	}  		    	
    	
    	return item;
    }
    
    public static int queryTempItemCounts(Context ctx){
    	
    	if(U.debugFlag){
    		U.dout("[DBUtil]queryTempItemCounts: ");
    	}
    	// Stuff I want to select
    	String[] projection = null;

    	// Where I want to select it from
    	Uri uri = MyProvider.CONTENT_URI_TEMP_ITEMS;

    	// Selection clause
    	String selection = null;

    	// Contains the where parameters
    	String[] selectionAgrs = null;

    	// Sort value
    	//默认按照插入顺序
    	String sortOrder = null;

    	// Queries the provider and returns results
    	Cursor cursor = ctx.getContentResolver().query(
    	    uri,   // The content URI of the table
    	    projection,        // The columns to return for each row
    	    selection,            // Selection criteria
    	    selectionAgrs,            // Selection arguments
    	    sortOrder);         // The sort order for the returned rows

    	int counts = 0;
    	if(null != cursor){
    		// The count comes from a full-row query of the temp table; a null cursor counts as 0.
    		counts = cursor.getCount();
    		cursor.close();
    		cursor = null;
    	}  		    	
    	
    	return counts;
    }
    
    /**
     * 获取我的收藏中有多少项纪录
     * @param ctx
     * @return
     */
    public static int queryFavoriteItemCounts(Context ctx) {
    	if(U.debugFlag){
    		U.dout("[DBUtil]queryFavoriteItems: ");
    	}
    	
    	// Stuff I want to select
    	String[] projection = null;

    	// Where I want to select it from
    	Uri uri = MyProvider.CONTENT_URI_FAVORITE_ITEMS;

    	// Selection clause
    	String selection = null;

    	// Contains the where parameters
    	String[] selectionAgrs = null;

    	// Sort value
    	String sortOrder = null;

    	// Queries the provider and returns results
    	Cursor cursor = ctx.getContentResolver().query(
    	    uri,   // The content URI of the table
    	    projection,        // The columns to return for each row
    	    selection,            // Selection criteria
    	    selectionAgrs,            // Selection arguments
    	    sortOrder);         // The sort order for the returned rows

    	int counts = 0;
    	if(null != cursor){
    		// A null cursor counts as 0.
    		counts = cursor.getCount();
    		cursor.close();
    		cursor = null;  
    	}
    	
    	return counts;
    }
    
    /**
     * 根据catogray_id和item_id删除收藏中的1条纪录
     * @param ctx
     * @param catogray_id
     * @param item_id
     * @return
     */
    public static int deleteFavoriteItem(Context ctx, int catogray_id, int item_id){
    	if(U.debugFlag){
    		U.dout("[DBUtil] deleteItem:"+catogray_id+","+item_id);
    	}
		
    	int count;  
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = MyProvider.CONTENT_URI_FAVORITE_ITEMS;
		String strWhere = "catogray_id=? and item_id=?";
		
		// The ints are bound as strings. For example, category 3 and item 17 give {"3", "17"}.
		// Both must match for a row to go. Returns the number of rows removed, 0 when none match.
		String[] whereArgs = new String[]{catogray_id+"", item_id+""};
		count = cr.delete(  
		    uri,   
		    strWhere,   
		    whereArgs);  
		
		return count;
    }
    
    /**
     * Removes the temp row matching both ids.
     */
    public static int deleteTempItem(Context ctx, int catogray_id, int item_id){
    	if(U.debugFlag){
    		U.dout("[DBUtil] deleteTempItem:"+catogray_id+","+item_id);
    	}
		
    	int count;  
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = MyProvider.CONTENT_URI_TEMP_ITEMS;
		String strWhere = "catogray_id=? and item_id=?";
		
		// Both ids must match. Returns the number of rows removed, 0 when none match.
		String[] whereArgs = new String[]{catogray_id+"", item_id+""};
		count = cr.delete(  
		    uri,   
		    strWhere,   
		    whereArgs);  
		
		return count;
    }
    
    public static boolean isExistFavoriteItem(Context ctx, int catogray_id, int item_id){
    	
    	// Stuff I want to select
    	String[] projection = null;

    	// Where I want to select it from
    	Uri uri = MyProvider.CONTENT_URI_FAVORITE_ITEMS;

    	// Selection clause
    	String selection = "catogray_id=? and item_id=?" ;

    	// Contains the where parameters
    	String[] selectionAgrs = new String[]{catogray_id+"", item_id+""};

    	// Sort value
    	String sortOrder = null;

    	boolean bExist = false;
    	// Queries the provider and returns results
    	Cursor cursor = ctx.getContentResolver().query(
    	    uri,   // The content URI of the table
    	    projection,        // The columns to return for each row
    	    selection,            // Selection criteria
    	    selectionAgrs,            // Selection arguments
    	    sortOrder);         // The sort order for the returned rows

    	if(null != cursor){
    		// Any matching row counts as existing; a null cursor reports false.
    		bExist = cursor.getCount() > 0;
    		cursor.close();
    		cursor = null;
    	}
    	
    	return bExist;
    }
    
    /**
     * 向数据库中插入1条纪录
     * @param ctx
     * @param item
     * @return
     */
    public static boolean insertFavoriteItem(Context ctx, Item item){
    	if(U.debugFlag){
    		U.dout("[DBUtil] insertItem");
    	}

		ContentResolver cr = ctx.getContentResolver();  
		Uri uri = MyProvider.CONTENT_URI_FAVORITE_ITEMS;
		ContentValues values = new ContentValues();  
		// The favorites table receives only these six columns. Score, score state, image state and
		// the favorite flag are not stored, which is why queryFavoriteItems sets isFavorite
		// itself.
		values.put("catogray_id", item.catogary);  
		values.put("item_id", item.item_id);  
		values.put("title", item.title);  
		values.put("text", item.text);  
		values.put("commentcount", item.commentCounts);  
		values.put("imagefile", item.imgFilename);  
		
		
		// true only means insert() did not throw; the returned Uri is not examined. Any exception
		// yields false and is logged only when U.debugFlag is set.
		boolean ok = false;
			try{  
				cr.insert(  
				    uri,   
				    values);  
				ok = true;
			}catch(SQLiteException e){
				if(U.debugFlag){
					U.dout("[DBUtil] insertItem SQLiteException insert!!!!!!!!!!!!");
				}
			}catch(Exception e){  
				if(U.debugFlag){
					U.dout("[DBUtil] insertItem Exception insert!!!!!!!!!!!!");
				}
			}  
		
		return ok;
    }
    
    /**
     * Copies every persisted field of the item into the temp table. Returns false if the insert
     * throws.
     */
    public static boolean insertTempItem(Context ctx, Item item){
    	if(U.debugFlag){
    		U.dout("[DBUtil] insertTempItem");
    	}
		
		ContentResolver cr = ctx.getContentResolver();  
		Uri uri = MyProvider.CONTENT_URI_TEMP_ITEMS;
		ContentValues values = new ContentValues();  
		values.put("catogray_id", item.catogary);  
		values.put("item_id", item.item_id);  
		values.put("title", item.title);  
		values.put("text", item.text);  
		values.put("commentcount", item.commentCounts);  
		values.put("imagefile", item.imgFilename);  
		// The temp row also keeps score, score state, image state and favorite, so queryTempItems
		// can rebuild all of them.
		values.put("scroe", item.score);  		
		values.put("has_score", item.stateOfScore); 
		values.put("state_of_image", item.stateOfImage); 		
		// Written as 1 or 0 to match the "== 1" test in queryTempItems and queryTempLastItem.
		values.put("favorite", item.isFavorite? 1 : 0);  		

		
		boolean ok = false;
		
			try{  
				cr.insert(  
				    uri,   
				    values);  
				ok = true;
			}catch(SQLiteException e){
				if(U.debugFlag){
					U.dout("[DBUtil] insertItem SQLiteException insert!!!!!!!!!!!!");
				}
			}catch(Exception e){  
				if(U.debugFlag){
					U.dout("[DBUtil] insertItem Exception insert!!!!!!!!!!!!");
				}
			}
		
		return ok;
    }
    /**
     * 更新收藏属性
     * @param ctx
     * @param item
     */
    public static void updateFavoriteOfTempItem(Context ctx, Item item){
    	if(U.debugFlag){
    		U.dout("[DBUtil] updateFavoriteOfTempItem");
    	}

		ContentResolver cr = ctx.getContentResolver();  
		Uri uri = MyProvider.CONTENT_URI_TEMP_ITEMS;
		ContentValues values = new ContentValues();  
  
		values.put("favorite", item.isFavorite()?1:0);  
		
		// Rows are matched on both ids and only the favorite column changes. A missing row is
		// skipped silently because the updated count is discarded.
		String strWhere = "catogray_id=? and item_id=?";  
		String selectionArgs[] = new String[]{item.catogary + "", item.item_id + ""};  
			
		cr.update(  
		    uri,   
		    values,   
		    strWhere,   
		    selectionArgs);  
    			
    }
    
    /**
     * 更新评分
     * @param ctx
     * @param item
     */
    public static void updateScoreOfTempItem(Context ctx, Item item){
    	if(U.debugFlag){
    		U.dout("[DBUtil] updateFavoriteOfTempItem");
    	}

		ContentResolver cr = ctx.getContentResolver();  
		Uri uri = MyProvider.CONTENT_URI_TEMP_ITEMS;
		ContentValues values = new ContentValues();  
  
		values.put("scroe", item.score);  
		values.put("has_score", item.stateOfScore);  
		
		// Only score and has_score change, so stateOfScore must already hold the STATE_SCORE_*
		// value to store.
		String strWhere = "catogray_id=? and item_id=?";  
		String selectionArgs[] = new String[]{item.catogary + "", item.item_id + ""};  
			
		cr.update(  
		    uri,   
		    values,   
		    strWhere,   
		    selectionArgs);
    			
    }

	/**
	 * 更新是否下载大图标志
	 * @param ctx
	 * @param item
	 */
	public static void updateImageStateOfTempItem(Context ctx, Item item) {
		if(U.debugFlag){
    		U.dout("[DBUtil] updateFavoriteOfTempItem");
    	}

		ContentResolver cr = ctx.getContentResolver();  
		Uri uri = MyProvider.CONTENT_URI_TEMP_ITEMS;
		ContentValues values = new ContentValues();  
  
		values.put("state_of_image", item.stateOfImage);  
		
		
		// Only state_of_image changes, for the row matching both ids. No matching row means no
		// change.
		String strWhere = "catogray_id=? and item_id=?";  
		String selectionArgs[] = new String[]{item.catogary + "", item.item_id + ""};  
			
		cr.update(  
		    uri,   
		    values,   
		    strWhere,   
		    selectionArgs);
	}    
	
	/**
	 * Adds one category row. Returns false when the insert throws.
	 */
	public static boolean insertCatogary(Context ctx, int catogary, String caName, boolean bOn){
    	if(U.debugFlag){
    		U.dout("[DBUtil] insertCatogary");
    	}

		ContentResolver cr = ctx.getContentResolver();  
		Uri uri = MyProvider.CONTENT_URI_CATOGARY_LIST;
		ContentValues values = new ContentValues();  
		values.put("catogray_id", catogary);  
		values.put("ca_name", caName);  
		// Stored as 1 or 0 and read back in queryCatogaryList with "== 1".
		values.put("is_selected", bOn? 1 : 0);  
		
		
		boolean ok = false;
		
			try{  
				cr.insert(  
				    uri,   
				    values);  
				ok = true;
			}catch(SQLiteException e){
				if(U.debugFlag){
					U.dout("[DBUtil] insertItem SQLiteException insert!!!!!!!!!!!!");
				}
			}catch(Exception e){  
				if(U.debugFlag){
					U.dout("[DBUtil] insertItem Exception insert!!!!!!!!!!!!");
				}
			}
		
		return ok;
	}

	public static void updateCatogaryListItem(Context ctx, int catogary, String caName,
	    boolean bOn) {
		if(U.debugFlag){
    		U.dout("[DBUtil] updateCatogaryListItem");
    	}

		ContentResolver cr = ctx.getContentResolver();  
		Uri uri = MyProvider.CONTENT_URI_CATOGARY_LIST;
		ContentValues values = new ContentValues();  
		values.put("ca_name", caName);
		values.put("is_selected", bOn? 1 : 0);  
		
		// Matched on the category id alone, so the name and selection of that one category are
		// overwritten.
		String strWhere = "catogray_id=?" ;  
		String selectionArgs[] = new String[]{catogary + ""};  
			
		cr.update(  
		    uri,   
		    values,   
		    strWhere,   
		    selectionArgs);
	}	
	
	public static int deleteCatogaryListItem(Context ctx, int catogray_id){
    	if(U.debugFlag){
    		U.dout("[DBUtil] deleteCatogaryListItem:"+catogray_id);
    	}
		
    	int count;  
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = MyProvider.CONTENT_URI_CATOGARY_LIST;
		// Matched on the category id alone. Returns the number of rows removed.
		String strWhere = "catogray_id=?" ;
		
		String[] whereArgs = new String[]{catogray_id+""};
		count = cr.delete(  
		    uri,   
		    strWhere,   
		    whereArgs);  
		
		return count;
	}
	
	/**
     * 查询分类列表。
     * @param ctx
     * @param datas
     */
    public static void queryCatogaryList(Context ctx, ArrayList<CatogaryInfo> datas){
    	
    	if(U.debugFlag){
    		U.dout("[DBUtil]queryCatogaryList: ");
    	}
    	// Stuff I want to select
    	String[] projection = null;

    	// Where I want to select it from
    	Uri uri = MyProvider.CONTENT_URI_CATOGARY_LIST;

    	// Selection clause
    	String selection = null;

    	// Contains the where parameters
    	String[] selectionAgrs = null;

    	// Sort value
    	//默认按照插入顺序
    	String sortOrder = null;

    	// Queries the provider and returns results
    	Cursor cursor = ctx.getContentResolver().query(
    	    uri,   // The content URI of the table
    	    projection,        // The columns to return for each row
    	    selection,            // Selection criteria
    	    selectionAgrs,            // Selection arguments
    	    sortOrder);         // The sort order for the returned rows

    	if(null != cursor){
    		// Appends without clearing datas. A null cursor or an empty table adds nothing.
    		if(cursor.moveToFirst()){
    			do{
    				CatogaryInfo item = new CatogaryInfo();
    				item.catagoryId = cursor.getInt(cursor.getColumnIndex("catogray_id"));    				
    				item.name = cursor.getString(cursor.getColumnIndex("ca_name"));
    				item.isSelected = cursor.getInt(cursor.getColumnIndex("is_selected")) == 1;
    				
    				datas.add(item);
    			}while(cursor.moveToNext());
    		}
    		cursor.close();
    		cursor = null;
    	}  		    	
    }
    
    public static int clearCatogaryList(Context ctx){
    	if(U.debugFlag){
    		U.dout("[DBUtil] clearCatogaryList");
    	}
		
    	int count;  
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = MyProvider.CONTENT_URI_CATOGARY_LIST;
		// A null where clause deletes every category row; the return is how many were removed.
		String strWhere = null;
		
		String[] whereArgs = null;
		count = cr.delete(  
		    uri,   
		    strWhere,   
		    whereArgs);  
		
		return count;
    }    
    
    public static int clearTempTable(Context ctx){
    	if(U.debugFlag){
    		U.dout("[DBUtil] clearTempTable");
    	}
		
    	int count;  
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = MyProvider.CONTENT_URI_TEMP_ITEMS;
		// A null where clause deletes every temp row; the return is how many were removed.
		String strWhere = null;
		
		String[] whereArgs = null;
		count = cr.delete(  
		    uri,   
		    strWhere,   
		    whereArgs);  
		
		return count;
    }
}

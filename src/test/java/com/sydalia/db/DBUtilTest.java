/*
 * Exercises DBUtil's category list and its temporary and favourite item tables through the
 * Robolectric application context. Each test writes through the static insert helpers and reads
 * back through the query helpers, so every count and order it asserts comes from the rows that
 * test inserted just before.
 */
package com.sydalia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sydalia.data.CatogaryInfo;
import com.sydalia.data.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {
	private final Context mCtx = RuntimeEnvironment.getApplication();

	/**
	 * Title and score follow from the id, so item(9, 2) carries title "t2" and score 20, which
	 * lets a later read tell rows apart by score.
	 */
	private static Item item(int catogary, int id) {
		Item item = new Item();
		item.catogary = catogary;
		item.item_id = id;
		item.title = "t" + id;
		item.score = id * 10;
		return item;
	}

	@Test
	public void theCategoryListIsInsertedUpdatedDeletedAndCleared() {
		assertTrue(DBUtil.insertCatogary(mCtx, 5, "Landmarks", true));
		DBUtil.insertCatogary(mCtx, 9, "Parks", false);
		DBUtil.insertCatogary(mCtx, 12, "Markets", false);
		DBUtil.updateCatogaryListItem(mCtx, 12, "Food", true);
		// Deleting category 5 leaves 9 and 12, so the list read below holds two entries with 9
		// first.
		assertEquals(1, DBUtil.deleteCatogaryListItem(mCtx, 5));

		ArrayList<CatogaryInfo> list = new ArrayList<CatogaryInfo>();
		DBUtil.queryCatogaryList(mCtx, list);
		assertEquals(2, list.size());
		assertEquals(9, list.get(0).catagoryId);
		assertFalse(list.get(0).isSelected);
		assertEquals("Food", list.get(1).name);
		assertTrue(list.get(1).isSelected);
		assertEquals(2, DBUtil.clearCatogaryList(mCtx));
	}

	@Test
	public void theLastTempItemAndDeletesMatchBothIds() {
		assertNull(DBUtil.queryTempLastItem(mCtx));
		DBUtil.insertTempItem(mCtx, item(5, 1));
		DBUtil.insertTempItem(mCtx, item(9, 2));
		assertEquals(20, DBUtil.queryTempLastItem(mCtx).score);

		// A delete needs both ids to match: category 5 with item 2 removes nothing, while 9 with 2
		// removes the newest row and makes item 1 the last again.
		assertEquals(0, DBUtil.deleteTempItem(mCtx, 5, 2));
		assertEquals(1, DBUtil.deleteTempItem(mCtx, 9, 2));
		assertEquals(1, DBUtil.queryTempLastItem(mCtx).item_id);

		DBUtil.insertFavoriteItem(mCtx, item(5, 1));
		assertTrue(DBUtil.isExistFavoriteItem(mCtx, 5, 1));
		assertFalse(DBUtil.isExistFavoriteItem(mCtx, 9, 1));
	}
}

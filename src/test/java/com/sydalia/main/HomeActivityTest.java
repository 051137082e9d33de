/*
 * Checks which page HomeActivity opens on: a single welcome page when the temporary table is
 * empty, the saved last-read item otherwise, and an immediate finish when external storage is not
 * mounted. The static helpers read a text view on a page, fetch the flipper's shown page and fill
 * the temporary table, and the other activity tests import them.
 */
package com.sydalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;


import com.sydalia.TestSupport;
import com.sydalia.beautylondon.R;
import com.sydalia.data.Item;
import com.sydalia.db.DBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends TestSupport {
	static String textOf(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static View currentPage(FlipperActivity a) {
		return ((ViewFlipper) a.findViewById(R.id.ViewFlipper01)).getCurrentView();
	}

	/**
	 * Stores count items in category 5 with ids 1 to count, so item i shows "text i" and sits on
	 * page i of count.
	 */
	static void storeItems(Context ctx, int count) {
		for (int i = 1; i <= count; i++) {
			Item item = new Item();
			item.catogary = 5;
			item.item_id = i;
			item.title = "title " + i;
			item.text = "text " + i;
			item.imgFilename = "local" + i + ".png";
			DBUtil.insertTempItem(ctx, item);
		}
	}

	@Test
	public void opensOnTheWelcomePageWithNothingStored() {
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// With nothing stored the activity holds one welcome item, so the index reads 1/1 and the
		// ding and favourite buttons stay disabled.
		assertEquals(mCtx.getString(R.string.welcome_title), a.getItem(0).title);
		assertEquals(mCtx.getString(R.string.welcome_content), textOf(currentPage(a), R.id.text));
		assertEquals("1/1", textOf(currentPage(a), R.id.page_index));
		assertFalse(a.findViewById(R.id.btn_ding).isEnabled());
		assertFalse(a.findViewById(R.id.btn_favorite).isEnabled());
	}

	@Test
	public void reopensAtTheLastReadItem() {
		storeItems(mCtx, 5);
		Setting setting = Setting.getInstance(mCtx);
		// The saved index is zero-based: 3 among five items opens the fourth, shown as "text 4" at
		// 4/5.
		setting.setLastReadItemIndex(3);
		setting.commit();

		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertEquals("text 4", textOf(currentPage(a), R.id.text));
		assertEquals("4/5", textOf(currentPage(a), R.id.page_index));
		assertTrue(a.findViewById(R.id.btn_ding).isEnabled());
	}

	@Test
	public void closesWithoutMountedStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).create();

		assertTrue(c.get().isFinishing());
		// the receiver was never registered, so closing must not unregister it
		c.destroy();
	}
}

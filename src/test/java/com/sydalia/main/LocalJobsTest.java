/*
 * Drives the home, favourites, user centre and about screens and the bitmap cache on local data,
 * asserting on page indexes, button states, toasts, started intents and table rows. Pages sit in a
 * flipper of three children that slide over the stored items as the user moves by button or swipe.
 * Favourite changes reach both the tables and an open home screen, and the user centre counts and
 * clears what the tables hold. The helpers come from HomeActivityTest and TestSupport.
 */
package com.sydalia.main;

import static com.sydalia.main.HomeActivityTest.currentPage;
import static com.sydalia.main.HomeActivityTest.storeItems;
import static com.sydalia.main.HomeActivityTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sydalia.TestSupport;
import com.sydalia.beautylondon.R;
import com.sydalia.data.Item;
import com.sydalia.db.DBUtil;
import com.sydalia.util.FileUtil;
import com.sydalia.util.G;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest extends TestSupport {
	private HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * A down and an up event at the same height; moving from a larger to a smaller x (400 to 100)
	 * pages forward and the reverse pages back, as the paging test shows.
	 */
	private static void swipe(Activity a, float fromX, float toX) {
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	/**
	 * Reads the flipper child at a fixed position rather than the shown one, to check which items
	 * the three children hold.
	 */
	private static String childText(FlipperActivity a, int child) {
		return textOf(((ViewFlipper) a.findViewById(R.id.ViewFlipper01)).getChildAt(child), R.id.text);
	}

	/**
	 * Searches the view tree depth first for a text view showing exactly this text, for layouts
	 * whose ids the test does not use.
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the item to both tables with isFavorite set, in category 9 so it can't clash with
	 * storeItems' category 5 rows of the same id.
	 */
	private static Item favourite(Context ctx, int id) {
		Item item = new Item();
		item.catogary = 9;
		item.item_id = id;
		item.title = "fav title " + id;
		item.text = "fav text " + id;
		item.imgFilename = "fav" + id + ".png";
		item.isFavorite = true;
		DBUtil.insertTempItem(ctx, item);
		DBUtil.insertFavoriteItem(ctx, item);
		return item;
	}

	@Test
	public void pagingByButtonsAndSwipesSlidesTheWindowBothWays() {
		storeItems(mCtx, 7);
		HomeActivity a = home();
		// On the first page the previous button is hidden, not just disabled.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_pre).getVisibility());

		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.btn_next).performClick();
		}
		// Three clicks and one forward swipe move from page 1 to 5 of 7. The asserts show item i
		// held in child (i - 1) mod 3: child 0 holds item 4, child 1 item 5, child 2 item 3, a
		// window of 3 to 5.
		swipe(a, 400, 100);
		assertEquals("5/7", textOf(currentPage(a), R.id.page_index));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_pre).getVisibility());
		assertEquals("text 4", childText(a, 0));
		assertEquals("text 5", childText(a, 1));
		assertEquals("text 3", childText(a, 2));

		// Two back swipes and a previous click take page 5 to 2; the window has slid back to items
		// 2 to 4, placed by the same rule, so item 2 is in child 1.
		swipe(a, 100, 400);
		swipe(a, 100, 400);
		a.findViewById(R.id.btn_pre).performClick();
		assertEquals("2/7", textOf(currentPage(a), R.id.page_index));
		assertEquals("text 4", childText(a, 0));
		assertEquals("text 2", childText(a, 1));
		assertEquals("text 3", childText(a, 2));

		// One more step back reaches page 1, and the swipe after it moves nothing, so the previous
		// button is hidden again.
		a.findViewById(R.id.btn_pre).performClick();
		swipe(a, 100, 400);
		assertEquals("1/7", textOf(currentPage(a), R.id.page_index));
		assertEquals("text 1", textOf(currentPage(a), R.id.text));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_pre).getVisibility());
	}

	@Test
	public void nextOnTheLastPageWithoutSpaceOrNetworkOnlyToasts() {
		storeItems(mCtx, 2);
		HomeActivity a = home();
		// Registers the project folder's file system as 100 blocks with 10 free and 10 available,
		// so moving past the last stored item toasts the low-space message instead of fetching.
		ShadowStatFs.registerStats(G.PROJECT_FOLDER_PATH, 100, 10, 10);

		// The first click reaches page 2 of 2; the second, on the last page, meets the space
		// check.
		a.findViewById(R.id.btn_next).performClick();
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(mCtx.getString(R.string.toast_not_enough_memory), ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The space stats stay low, yet with no active network the toast is the network one, so
		// the network check runs first; page and total stay at 2.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.btn_next).performClick();

		assertEquals("2/2", textOf(currentPage(a), R.id.page_index));
		assertEquals(2, a.getTotal());
		assertEquals(mCtx.getString(R.string.toast_net_note_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSavedIndexOutOfRangeOpensTheFirstItem() {
		storeItems(mCtx, 3);
		// Index 3 is one past the last of three zero-based items, and the activity falls back to
		// the first page.
		Setting.getInstance(mCtx).setLastReadItemIndex(3);

		assertEquals("1/3", textOf(currentPage(home()), R.id.page_index));
	}

	@Test
	public void favouriteTogglesTheTablesAndTheButtonText() {
		storeItems(mCtx, 2);
		HomeActivity a = home();
		View name = a.findViewById(R.id.textview_favorite_name);

		// One click on the first item, category 5 and id 1, adds the favourite row, switches the
		// label to the cancel text and marks the temporary row; a second click undoes all three.
		a.findViewById(R.id.btn_favorite).performClick();
		assertTrue(DBUtil.isExistFavoriteItem(mCtx, 5, 1));
		assertEquals(mCtx.getString(R.string.cancel_favarite), textOf((View) name.getParent(), R.id.textview_favorite_name));
		ArrayList<Item> temp = new ArrayList<Item>();
		DBUtil.queryTempItems(mCtx, temp);
		assertTrue(temp.get(0).isFavorite);

		a.findViewById(R.id.btn_favorite).performClick();
		assertFalse(DBUtil.isExistFavoriteItem(mCtx, 5, 1));
		assertEquals(mCtx.getString(R.string.favarite), textOf((View) name.getParent(), R.id.textview_favorite_name));
		temp.clear();
		DBUtil.queryTempItems(mCtx, temp);
		assertFalse(temp.get(0).isFavorite);
	}

	@Test
	public void shareSendsTitleTextAndPictureFromBothScreens() throws Exception {
		Item item = favourite(mCtx, 1);
		// getImageFilepath names where the item's picture lives, so writing three bytes there
		// gives the share an existing file to attach.
		FileOutputStream out = new FileOutputStream(item.getImageFilepath());
		out.write(new byte[] { 1, 2, 3 });
		out.close();

		// The only stored item opens on both screens, and each share click starts a chooser
		// wrapping a send intent with the item's title as subject, its text as text and its
		// picture file as stream.
		Activity[] screens = { home(), Robolectric.buildActivity(FavariteActivity.class).setup().get() };
		for (Activity a : screens) {
			a.findViewById(R.id.btn_share).performClick();
			Intent chooser = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("fav title 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("fav text 1", send.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(Uri.fromFile(new File(item.getImageFilepath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		// Once the picture is gone, the send intent still carries the text but no stream.
		new File(item.getImageFilepath()).delete();
		HomeActivity a = home();
		a.findViewById(R.id.btn_share).performClick();
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("fav text 1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void userCentreShowsCountsAndOpensEachScreen() {
		// Three stored items plus one favourite, which also goes to the temporary table, give a
		// history count of 4 and a favourite count of 1, each shown after a space.
		storeItems(mCtx, 3);
		favourite(mCtx, 1);
		HomeActivity a = home();
		a.findViewById(R.id.btn_user_center).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(UserCenterActivity.class.getName(), it.getComponent().getClassName());

		UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class, it).setup().get();
		assertEquals(" 1", textOf(uc.findViewById(android.R.id.content), R.id.tv_favarite_count));
		assertEquals(" 4", textOf(uc.findViewById(android.R.id.content), R.id.tv_history_count));
		uc.findViewById(R.id.btn_favarite).performClick();
		// The favourites screen is started for a result under REQUEST_FAVORITE_ACITIVTY, and its
		// return reaches the user centre, as the favourites test below relies on.
		assertEquals(UserCenterActivity.REQUEST_FAVORITE_ACITIVTY, shadowOf(uc).getNextStartedActivityForResult().requestCode);
		assertEquals(FavariteActivity.class.getName(), shadowOf(uc).getNextStartedActivity().getComponent().getClassName());
		uc.findViewById(R.id.btn_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(uc).getNextStartedActivity().getComponent().getClassName());
		// feedback and update check reach the SDK stand-ins, which show nothing
		uc.findViewById(R.id.btn_feedback).performClick();
		uc.findViewById(R.id.btn_check_update).performClick();
		assertNull(shadowOf(uc).getNextStartedActivity());
		uc.findViewById(R.id.btn_back).performClick();
		assertTrue(uc.isFinishing());
	}

	@Test
	public void clearHistoryEmptiesTheTableAndReloadsHomeOnlyWhenConfirmed() throws Exception {
		storeItems(mCtx, 3);
		HomeActivity a = home();
		final UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();

		uc.findViewById(R.id.btn_clear_history).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancelling the dialog leaves all three history rows.
		assertEquals(3, DBUtil.queryTempItemCounts(mCtx));

		uc.findViewById(R.id.btn_clear_history).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The count does not change at once after confirming, so the test waits for " 0" before
		// checking the table and home.
		TestSupport.waitUntil(() -> " 0".equals(textOf(uc.findViewById(android.R.id.content), R.id.tv_history_count)));

		assertEquals(0, DBUtil.queryTempItemCounts(mCtx));
		// The home screen opened earlier reloads to the single welcome page once the history is
		// empty.
		assertEquals("1/1", textOf(currentPage(a), R.id.page_index));
		assertEquals(mCtx.getString(R.string.welcome_content), textOf(currentPage(a), R.id.text));
	}

	@Test
	public void favouritesScreenUnfavouritesNewestFirstAndTellsHome() {
		// Item 2 is favourited after item 1, so the favourites screen opens on item 2 and next
		// moves to item 1, while home keeps item 1 first.
		Item older = favourite(mCtx, 1);
		favourite(mCtx, 2);
		HomeActivity a = home();
		assertEquals(mCtx.getString(R.string.cancel_favarite), textOf(a.findViewById(R.id.main), R.id.textview_favorite_name));
		UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		uc.findViewById(R.id.btn_favarite).performClick();
		Intent opened = shadowOf(uc).getNextStartedActivityForResult().intent;
		FavariteActivity fav = Robolectric.buildActivity(FavariteActivity.class, opened).setup().get();
		assertEquals("fav text 2", textOf(currentPage(fav), R.id.text));

		fav.findViewById(R.id.btn_next).performClick();
		assertEquals("fav text 1", textOf(currentPage(fav), R.id.text));
		fav.findViewById(R.id.btn_favorite).performClick();
		// Idling the main looper lets home take in the change: its first item, item 1, is no
		// longer a favourite and its label reverts.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertFalse(a.getItem(0).isFavorite);
		assertEquals(older.item_id, a.getItem(0).item_id);
		assertEquals(mCtx.getString(R.string.favarite), textOf(a.findViewById(R.id.main), R.id.textview_favorite_name));
		fav.findViewById(R.id.btn_back).performClick();
		assertTrue(fav.isFinishing());
		// Delivering the cancelled result makes the user centre count again, leaving the one
		// favourite.
		shadowOf(uc).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertEquals(" 1", textOf(uc.findViewById(android.R.id.content), R.id.tv_favarite_count));
	}

	@Test
	public void theFavouriteBroadcastNeedsBothCategoryAndItemId() {
		favourite(mCtx, 1);
		HomeActivity a = home();
		Intent it = new Intent(HomeActivity.ACTION_UPDATE_UI);
		// The update kind travels under the action name itself as key, beside the category, item
		// id and new favourite state.
		it.putExtra(HomeActivity.ACTION_UPDATE_UI, HomeActivity.ID_UPDATE_FAVORITE);
		it.putExtra("catogray_id", 5);
		it.putExtra("item_id", 1);
		it.putExtra("favorite", false);

		// Home holds item 1 of category 9; a broadcast naming category 5 with item id 1 changes
		// nothing, and only the matching category clears the favourite.
		mCtx.sendBroadcast(it);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.getItem(0).isFavorite);
		it.putExtra("catogray_id", 9);
		mCtx.sendBroadcast(it);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(a.getItem(0).isFavorite);
	}

	@Test
	public void anEmptyFavouritesScreenHidesItsButtons() {
		FavariteActivity fav = Robolectric.buildActivity(FavariteActivity.class).setup().get();

		// With no favourites stored, the bottom button bar is hidden.
		assertEquals(View.INVISIBLE, fav.findViewById(R.id.bottom_btns).getVisibility());
	}

	@Test
	public void aboutShowsItsPageAndBackCloses() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		// The about page is found by its contact text anywhere under the content view.
		assertTrue(hasText(about.findViewById(android.R.id.content), mCtx.getString(R.string.contact_detail)));
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void theCachePoolEvictsTheLeastRecentlyUsedBitmapPastItsLimit() throws Exception {
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			// Copies three pictures into the temp folder so each has its own cache path.
			paths[i] = FileUtil.getTempFolder() + "cache" + i + ".png";
			Files.copy(new File("stubs/data/pictures/220000" + (i + 1) + ".png").toPath(), new File(paths[i]).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		CachePool pool = new CachePool(mCtx);
		int limit = CachePool.MAX_BMP_CACHE_SIZE;
		// Lowers the shared static limit so two of these pictures fit but a third does not, and
		// restores it in finally because other tests read the same field.
		CachePool.MAX_BMP_CACHE_SIZE = 2 * 48 * 32 * 4 + 100;
		try {
			pool.loadBitmap(paths[0]);
			pool.loadBitmap(paths[1]);
			// Reading path 0 again makes path 1 the least recently used, so loading path 2 evicts
			// path 1 and keeps 0 and 2.
			pool.getBitmap(paths[0]);
			pool.loadBitmap(paths[2]);
		} finally {
			CachePool.MAX_BMP_CACHE_SIZE = limit;
		}

		assertNull(pool.getBitmap(paths[1]));
		assertTrue(pool.getBitmap(paths[0]) != null && pool.getBitmap(paths[2]) != null);
		CachePool.MAX_BMP_CACHE_SIZE = 100;
		try {
			// a picture bigger than the whole limit is still handed back usable
			assertFalse(pool.loadBitmap(paths[1]).isRecycled());
		} finally {
			CachePool.MAX_BMP_CACHE_SIZE = limit;
		}
	}
}

/*
 * Drives the home screen through work that waits on network replies: fetching items, downloading
 * pictures, sending a ding and choosing categories. Each result arrives later, so the tests poll
 * with TestSupport.waitUntil or idle the main looper before asserting. The welcome page stays at
 * index 0 and fetched items follow it, and the number fetched depends on the network kind: the
 * first fetch brings the total to 4 off wifi and to 9 on wifi.
 */
package com.sydalia.main;

import static com.sydalia.main.HomeActivityTest.currentPage;
import static com.sydalia.main.HomeActivityTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.sydalia.TestSupport;
import com.sydalia.beautylondon.R;
import com.sydalia.data.Item;
import com.sydalia.db.DBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest extends TestSupport {
	/**
	 * Makes the active network a connected wifi network, which changes how many items a fetch
	 * brings.
	 */
	private void useWifi() {
		ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Opens home on the welcome page, clicks next on that last page to start a fetch, and returns
	 * once the total reaches expectedTotal.
	 */
	private HomeActivity fetchFirstItems(final int expectedTotal) throws Exception {
		final HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		a.findViewById(R.id.btn_next).performClick();
		TestSupport.waitUntil(() -> a.getTotal() == expectedTotal);
		return a;
	}

	/**
	 * Reads the drawable resource an image view was created from, to tell the loading and failure
	 * pictures apart.
	 */
	private static int imageResOf(View page) {
		return shadowOf(((ImageView) page.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void nextOnTheLastPageFetchesThreeItemsOffWifi() throws Exception {
		HomeActivity a = fetchFirstItems(4);

		// Three fetched rows are stored while the total counts four pages; the welcome page keeps
		// the view at 1/4 until next is clicked.
		assertEquals(3, DBUtil.queryTempItemCounts(mCtx));
		assertEquals("1/4", textOf(currentPage(a), R.id.page_index));
		a.findViewById(R.id.btn_next).performClick();
		assertEquals("2/4", textOf(currentPage(a), R.id.page_index));
		assertEquals("The bascules rise for a tall ship while the lights come on along the river.",
				textOf(currentPage(a), R.id.text));
	}

	@Test
	public void wifiFetchesUpToTenAndAnEmptyReplyToastsNoItem() throws Exception {
		useWifi();
		final HomeActivity a = fetchFirstItems(9);

		for (int i = 0; i < 8; i++) {
			a.findViewById(R.id.btn_next).performClick();
		}
		assertEquals("9/9", textOf(currentPage(a), R.id.page_index));
		// Next on 9/9 asks for more; the empty reply only toasts, and the total stays 9.
		a.findViewById(R.id.btn_next).performClick();
		TestSupport.waitUntil(() -> mCtx.getString(R.string.toast_no_item).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(9, a.getTotal());
	}

	@Test
	public void picturesLandInTheTempFolderAndAFailedOneRetriesOnTap() throws Exception {
		useWifi();
		final HomeActivity a = fetchFirstItems(9);
		// Waits until item 8's picture has failed (state 2) and item 7's has left the loading
		// state (state 1); state 0 goes with the loading picture and 2 with the failure picture,
		// as checked below.
		TestSupport.waitUntil(() -> a.getItem(8).stateOfImage == 2 && a.getItem(7).stateOfImage == 1);

		Item first = a.getItem(1);
		assertTrue(new File(first.getImageFilepath()).length() > 0);
		a.findViewById(R.id.btn_next).performClick();
		ImageView image = (ImageView) currentPage(a).findViewById(R.id.image);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);

		// a shown picture opens the preview; back closes it
		image.performClick();
		View preview = a.findViewById(R.id.view_image);
		assertEquals(View.VISIBLE, preview.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Back with the preview open closes only the preview and leaves the activity running.
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, preview.getVisibility());
		assertFalse(a.isFinishing());

		// Seven clicks move from page 2 to page 9, whose picture failed.
		for (int i = 2; i <= 8; i++) {
			a.findViewById(R.id.btn_next).performClick();
		}
		assertEquals(R.drawable.bg_download_fail, imageResOf(currentPage(a)));
		// Tapping a failed picture sets its state back to 0 and shows the loading picture while
		// the download is retried, which fails again here.
		currentPage(a).findViewById(R.id.image).performClick();
		assertEquals(0, a.getItem(8).stateOfImage);
		assertEquals(R.drawable.bg_loading, imageResOf(currentPage(a)));
		TestSupport.waitUntil(() -> a.getItem(8).stateOfImage == 2);
		assertEquals(R.drawable.bg_download_fail, imageResOf(currentPage(a)));
	}

	@Test
	public void dingShowsTheNewScoreAndStoresIt() throws Exception {
		final HomeActivity a = fetchFirstItems(4);
		a.findViewById(R.id.btn_next).performClick();

		// The ding button disables itself and shows its progress bar until the reply, which sets
		// stateOfScore to 2.
		a.findViewById(R.id.btn_ding).performClick();
		assertFalse(a.findViewById(R.id.btn_ding).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress_bar_of_ding).getVisibility());
		TestSupport.waitUntil(() -> a.getItem(1).stateOfScore == 2);

		// The new score 13 is then shown, and the temporary row stores both the score and its
		// state.
		assertEquals("13", textOf(a.findViewById(R.id.main), R.id.textview_ding_value));
		assertEquals(mCtx.getString(R.string.toast_ding_success), textOf(a.findViewById(R.id.main), R.id.textview_ding_name));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_bar_of_ding).getVisibility());
		ArrayList<Item> stored = new ArrayList<Item>();
		DBUtil.queryTempItems(mCtx, stored);
		assertEquals(13, stored.get(0).score);
		assertEquals(2, stored.get(0).stateOfScore);
	}

	@Test
	public void aRefusedDingToastsAndEnablesTheButtonAgain() throws Exception {
		// Item 99 has no title and is the only page; its ding is refused, which toasts the
		// failure, enables the button again and leaves stateOfScore at 0.
		Item unknown = new Item();
		unknown.catogary = 5;
		unknown.item_id = 99;
		unknown.imgFilename = "x.png";
		DBUtil.insertTempItem(mCtx, unknown);
		final HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();

		a.findViewById(R.id.btn_ding).performClick();
		TestSupport.waitUntil(() -> a.findViewById(R.id.btn_ding).isEnabled());

		assertEquals(mCtx.getString(R.string.toast_operation_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.getItem(0).stateOfScore);
	}

	@Test
	public void choosingCategoriesFiltersTheNextItems() throws Exception {
		final HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final View choose = a.findViewById(R.id.btn_choose);
		// The choose button appears only once the category list has arrived.
		TestSupport.waitUntil(() -> choose.getVisibility() == View.VISIBLE);
		// the list comes again after the box was first shown, and the box must then edit the new one
		choose.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		choose.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Asks for the list again after the box has been opened and closed twice.
		a.requestCatogaryList();
		TestSupport.waitUntil(() -> choose.getVisibility() == View.VISIBLE);

		choose.performClick();
		FrameLayout main = (FrameLayout) a.findViewById(R.id.main);
		// The open box is the last child added to the main frame.
		ListView list = (ListView) main.getChildAt(main.getChildCount() - 1);
		assertEquals(3, list.getAdapter().getCount());
		// Rows 1 and 2 start checked; with both unchecked, the next fetch brings only category 5
		// items, as the loop below checks.
		for (int i = 1; i < 3; i++) {
			// the row's check box carries its position as id
			CheckBox box = (CheckBox) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(1);
			assertTrue(box.isChecked());
			box.setChecked(false);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		choose.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Clicking choose again removes the box from the frame.
		assertEquals(-1, main.indexOfChild(list));

		a.findViewById(R.id.btn_next).performClick();
		TestSupport.waitUntil(() -> a.getTotal() == 4);
		// Index 0 is the welcome page, so items 1 to 3 are the fetched ones.
		for (int i = 1; i < 4; i++) {
			assertEquals(5, a.getItem(i).catogary);
		}
	}
}

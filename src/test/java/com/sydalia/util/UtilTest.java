/*
 * Robolectric tests for utility helpers, with setUp running TestSupport.prepareDevice and taking
 * the application context into mCtx before every test. Network checks read an active network that
 * is set on the shadow ConnectivityManager. Bitmap tests check only the output width and height,
 * plus which bitmaps end up recycled. The path tests resolve a file URI directly, and a content
 * URI through the nested Media provider once it is registered under the "media" authority.
 */
package com.sydalia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.sydalia.TestSupport;
import com.sydalia.main.Setting;
import com.sydalia.net.SocketTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The Robolectric runner runs the Android framework classes on the JVM, which is what makes the
 * shadowOf(...) calls below work.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/** A media store with one picture, answering any projection as a real one does. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With a null projection the three default columns are used. Otherwise add(name,
			// value) fills only the requested columns and skips the rest, so a query for just
			// "_data" still gets a one-column row.
			MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] { "_id", "_display_name", "_data" });
			// The _id of 7 matches the last segment of the content URI used in
			// aFileOrMediaUriGivesItsPathAndABitmapItsDrawable.
			c.newRow().add("_id", 7).add("_display_name", "a.png").add("_data", "/sdcard/DCIM/a.png");
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Application mCtx;

	@Before
	public void setUp() throws Exception {
		TestSupport.prepareDevice();
		mCtx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void deviceIdIsTheStoredOneElseTheImeiElseANewGuid() throws Exception {
		String guid = G.getUid(mCtx);
		// 36 is the text form of a GUID: 32 hex digits plus four hyphens.
		assertEquals(36, guid.length());
		assertEquals(guid, G.getUid(mCtx));

		// saved with the next settings commit, as HomeActivity.onPause makes it
		Setting.getInstance(mCtx).commit();
		TestSupport.prepareDevice();
		assertEquals(guid, G.getUid(mCtx));

		mCtx.getSharedPreferences("my_setting", Context.MODE_PRIVATE).edit().clear().commit();
		TestSupport.prepareDevice();
		// Reading a device ID on Android needs READ_PHONE_STATE, so the permission is granted
		// before the shadow is given an ID.
		shadowOf(mCtx).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", G.getUid(mCtx));
	}

	@Test
	public void networkTypeOnMobileWifiAndNone() {
		ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are detailed state, network type, subtype 0, available = true, and state.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(SocketTask.isMobileActive(mCtx));
		assertTrue(NetUtil.isNetworkAvailable(mCtx));
		assertFalse(NetUtil.isWifiWorking(mCtx));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(SocketTask.isMobileActive(mCtx));
		assertTrue(NetUtil.isWifiWorking(mCtx));

		// A null active network stands for no connection at all, so every check below must report
		// false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(SocketTask.isMobileActive(mCtx));
		assertFalse(NetUtil.isNetworkAvailable(mCtx));
		assertFalse(NetUtil.isWifiWorking(mCtx));
	}

	private static void assertSize(int w, int h, Bitmap b) {
		// Both sides are compared as "WxH" strings, so a failure shows both dimensions at once.
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}

	private static Bitmap bitmap(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void scalingKeepsOrStretchesTheShapeAsEachCallSays() {
		// Each of these three cases is scaled by its longer side to fit 400. For 300x600 the
		// factor is 400/600, giving 200x400. For 800x200 it is 0.5, giving 400x100. 400x800 also
		// gives 200x400.
		assertSize(200, 400, ImageUtil.getScaledBitmap1(bitmap(300, 600), 400, 400));
		assertSize(400, 100, ImageUtil.getScaledBitmap1(bitmap(800, 200), 400, 400));
		assertSize(200, 400, ImageUtil.getScaledBitmap1(bitmap(400, 800), 400, 400));
		// The 400x200 source is stretched to exactly 100x100, so its 2:1 shape is not kept.
		assertSize(100, 100, ImageUtil.getScaledBitmap2(bitmap(400, 200), 100, 100));
		// The result is the fixed 50x60, even though the 0.5 factors alone would give 200x100.
		assertSize(50, 60, ImageUtil.getScaledBitmap3(bitmap(400, 200), 0.5f, 0.5f, 50, 60));
		// Width 400 * 0.5 = 200 and height 200 * 0.25 = 50.
		assertSize(200, 50, ImageUtil.getScaledBitmap4(bitmap(400, 200), 0.5f, 0.25f));
		// 150 / 300 = 0.5, so the width 400 becomes 200. With a third argument of 100, the width
		// becomes 100 instead.
		assertSize(200, 150, ImageUtil.getScaledBitmapByHeight(bitmap(400, 300), 150));
		assertSize(100, 150, ImageUtil.getScaledBitmapByHeight(bitmap(400, 300), 150, 100));
	}

	@Test
	public void rotateRecyclesTheSourceOnlyWhenANewBitmapComesBack() {
		Bitmap src = bitmap(40, 20);
		// A quarter turn swaps the sides, so 40x20 becomes 20x40.
		Bitmap turned = ImageUtil.rotate(src, 90);
		assertSize(20, 40, turned);
		assertTrue(src.isRecycled());
		// A zero-degree turn hands back the same instance, which must stay usable and not be
		// recycled.
		assertSame(turned, ImageUtil.rotate(turned, 0));
		assertFalse(turned.isRecycled());
	}

	@Test
	public void loadingInaccuratelyRoundsTheSampleSizeToAPowerOfTwo() throws Exception {
		File f = new File(FileUtil.getTempFolder(), "big.png");
		// The PNG is written with javax.imageio because the test runs on a desktop JVM.
		ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", f);

		// 300 / 100 = 3 rounds to a sample size of 4
		assertSize(75, 37, ImageUtil.loadScalledBitmapInaccurate(f.getPath(), 100, 100));
		// an image that fits is not subsampled
		assertSize(300, 150, ImageUtil.loadScalledBitmapInaccurate(f.getPath(), 400, 400));
	}

	@Test
	public void aFileOrMediaUriGivesItsPathAndABitmapItsDrawable() {
		// Uri.fromFile encodes the space as %20, and the expected path has it decoded back.
		assertEquals("/sdcard/a b.png", ImageUtil.getImagePathFromUri(mCtx, Uri.fromFile(new File("/sdcard/a b.png"))));
		Robolectric.setupContentProvider(Media.class, "media");
		assertEquals("/sdcard/DCIM/a.png", ImageUtil.getImagePathFromUri(mCtx, Uri.parse("content://media/external/images/media/7")));
		Bitmap b = bitmap(4, 4);
		// assertSame shows the drawable wraps the given bitmap itself, not a copy.
		assertSame(b, ((BitmapDrawable) ImageUtil.BitmapToDrawable(b)).getBitmap());
	}
}

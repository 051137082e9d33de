package com.sydalia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.sydalia.main.Setting;
import com.sydalia.net.Communicator;
import com.sydalia.stub.StubServer;
import com.sydalia.util.G;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What every screen test sets up as a device and a user would have it: mounted storage, free
 * space, and the stub server that the app is pointed at.
 */
public class TestSupport {
	protected StubServer mServer;
	protected Context mCtx;

	@Before
	public void startDeviceAndServer() throws Exception {
		prepareDevice();
		mServer = startServer();
		mCtx = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws Exception {
		mServer.close();
	}

	public static void prepareDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(G.PROJECT_FOLDER_PATH, 100000, 50000, 50000);
		resetStatic(Setting.class, "setting");
		resetStatic(G.class, "g_toast");
	}

	/** Starts a fresh stub server on a free loopback port and points the app at it. */
	public static StubServer startServer() throws Exception {
		StubServer server = new StubServer(0, new File("stubs/data"));
		Communicator.init("127.0.0.1", server.getPort());
		Communicator.clearCache();
		return server;
	}

	/** Lets background tasks finish and their results reach the main looper, until the condition holds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(10);
		}
	}

	private static void resetStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}
}

/*
 * Base for tests that need the network. Before each subclass's tests, startServer asks for the one
 * server process-wide instance. The static helpers then pump the main looper while callbacks from
 * request threads arrive on it. waitFor polls every 10 ms and fails with "timed out" after about
 * 10 seconds; waitForStarted and waitForToast are built on it.
 */
package com.example.bucuoyo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import shopapi.ShopApiServer;

/** Runs the app's network jobs against the replacement servers in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ServerTest {
	/**
	 * Shared by all subclasses, since startOnce returns the same running server on every call.
	 */
	static ShopApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ShopApiServer.startOnce();
	}

	/** Lets the main looper run the answers that arrive until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The deadline is checked before each sleep, so a condition that already holds returns
			// without sleeping.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// The sleep gives the request thread time to finish, and idle then runs the callback
			// it posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for a screen to open another one and returns its intent. */
	static Intent waitForStarted() throws InterruptedException {
		// Peeks first so the intent is taken only once it exists. getNextStartedActivity then
		// removes it from the queue.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String waitForToast() throws InterruptedException {
		// Any toast satisfies this wait, so callers reset ShadowToast first whenever an earlier
		// toast is still present.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("a", Context.MODE_PRIVATE);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}
}

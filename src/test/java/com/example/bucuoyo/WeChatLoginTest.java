/*
 * WeChat sign-in tests on Login and Login1, run against the WXAPIFactory stub and the OAuth paths
 * of ShopApiServer. signsInWithWeChat plays the whole round trip: the click and progress dialog,
 * the started WXEntryActivity that copies the code into the screens' statics, then the screen
 * resuming, after which the main screen opens with the WeChat member's data saved. The static
 * isWXLogin flags outlive activities, so they are cleared after each test.
 */
package com.example.bucuoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.bucuoyo.wxapi.WXEntryActivity;
import com.example.bucuoyo.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** WeChat sign-in through the WeChat stand-in and the OAuth replacement server. */
public class WeChatLoginTest extends ServerTest {

	@After
	public void forgetTheSignIn() {
		// Without this reset, one test's sign-in state would carry over to the next test's
		// screens.
		Login.isWXLogin = false;
		Login1.isWXLogin = false;
	}

	private static <T extends Activity> void signsInWithWeChat(Class<T> screen) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		Activity activity = controller.get();
		activity.findViewById(R.id.login_weixin).performClick();
		// The click must show a CustomProgressDialog and send the request to WeChat, which answers
		// by starting WXEntryActivity.
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// WeChat answers the request by starting the app's callback, which hands the code on.
		Intent answer = shadowOf(activity).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		// Stopping the screen before the callback runs, and restarting and resuming it afterwards,
		// matches leaving for WeChat and coming back. The screen picks up the copied WX_CODE only
		// after that.
		controller.pause().stop();
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
		controller.restart().resume();

		Intent main = waitForStarted();
		assertEquals(WXPayEntryActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("tag", -1));
		// OpenId is the WeChat unionid, and ShopName is the nickname 微信用户 plus 的小店, as
		// ShopApiServer.weChatMember builds it.
		assertEquals("wx-standin-unionid", prefs().getString("OpenId", ""));
		assertTrue(prefs().getBoolean("isweixin", false));
		assertEquals("微信用户的小店", prefs().getString("ShopName", ""));
		assertTrue(prefs().getString("ShopNo", "").startsWith("bcy"));
	}

	@Test
	public void loginSignsInWithWeChat() throws Exception {
		signsInWithWeChat(Login.class);
	}

	@Test
	public void login1SignsInWithWeChat() throws Exception {
		signsInWithWeChat(Login1.class);
	}

	/** An access token error (here an empty code) ends the sign-in: message, no dialog, no account. */
	private static <T extends Activity> void anAccessTokenErrorEndsTheSignIn(Class<T> screen) throws Exception {
		// Resets toasts so the one awaited belongs to this screen, not to the previous call.
		ShadowToast.reset();
		// Given isWXLogin true and an empty WX_CODE set beforehand, the screen requests a token
		// while being set up, and that request is refused.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		assertEquals("微信登录失败", waitForToast());
		// The progress dialog was created and must be closed again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertEquals("", prefs().getString("OpenId", ""));
	}

	@Test
	public void anAccessTokenErrorEndsTheSignIn() throws Exception {
		// Each screen is tried in turn, and the failure must also clear its own isWXLogin.
		Login.isWXLogin = true;
		Login.WX_CODE = "";
		anAccessTokenErrorEndsTheSignIn(Login.class);
		assertFalse(Login.isWXLogin);
		Login1.isWXLogin = true;
		Login1.WX_CODE = "";
		anAccessTokenErrorEndsTheSignIn(Login1.class);
		assertFalse(Login1.isWXLogin);
	}
}

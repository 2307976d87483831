/*
 * Phone sign-in tests that reach the local ShopApiServer through ServerTest, covering Login's
 * input checks, SMS flow, clear button and keyboard; Login1's phone entry, send-code dialog and
 * official shop; and Login2's resend, code check and back button. Server answers are posted to the
 * main looper from a request thread, so results that depend on them are awaited with waitForToast,
 * waitForStarted or waitFor instead of being read right after a click. Correct codes are read from
 * server.lastSmsCode, which returns what the server stored for that phone.
 */
package com.example.bucuoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.example.bucuoyo.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Phone and SMS sign-in and the official shop. */
public class PhoneLoginTest extends ServerTest {

	/**
	 * The default of -1 makes a missing tag extra fail instead of matching.
	 */
	private static void assertOpensMainScreen(Intent intent, int tag) {
		assertEquals(WXPayEntryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(tag, intent.getIntExtra("tag", -1));
	}

	@Test
	public void loginChecksPhoneAndCodeAndLetsTheTestNumberIn() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// An empty phone and then a seven-digit one are both refused with a toast. Because the
		// toast is read without waiting, these checks happen before any request is sent.
		click(login, R.id.tv_phone_login);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_phone, "1380000");
		click(login, R.id.tv_phone_login);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		// A valid 11-digit number with no code asks for the code and opens nothing.
		type(login, R.id.et_phone, "13800000001");
		click(login, R.id.tv_phone_login);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).peekNextStartedActivity());

		// 13900000000 is let in without a code and gets the fixed shop number, all at once, with
		// no wait for the network.
		type(login, R.id.et_phone, "13900000000");
		click(login, R.id.tv_phone_login);
		assertEquals(WXPayEntryActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("bcy71611223000111", prefs().getString("ShopNo", ""));
	}

	@Test
	public void loginRefusesAWrongCodeAndSignsInWithTheSentOne() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.et_phone, "13800000002");
		// Requesting a code goes through the server, and the get_pass button stays unclickable
		// afterwards.
		click(login, R.id.get_pass);
		assertEquals("短信已发送至您的手机", waitForToast());
		assertFalse(login.findViewById(R.id.get_pass).isClickable());
		// Clears the "sent" toast so that waitForToast below waits for the answer to the wrong
		// code instead of returning the old toast at once.
		ShadowToast.reset();
		type(login, R.id.et_pass, "wrong");
		click(login, R.id.tv_phone_login);
		assertEquals("验证码错误", waitForToast());
		assertNull(shadowOf(login).peekNextStartedActivity());

		// The code the server stored for this phone is the right one.
		type(login, R.id.et_pass, server.lastSmsCode("13800000002"));
		click(login, R.id.tv_phone_login);
		// Success opens the main screen with tag 1, sets isFirstIn, stores the phone and finishes
		// Login.
		assertOpensMainScreen(waitForStarted(), 1);
		assertTrue(prefs().getBoolean("isFirstIn", false));
		assertEquals("13800000002", prefs().getString("phone", ""));
		// The op and bcy prefixes come from ShopApiServer.member, which creates the account's
		// OpenID and ShopNo.
		assertTrue(prefs().getString("OpenId", "").startsWith("op"));
		assertTrue(prefs().getString("ShopNo", "").startsWith("bcy"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginClearButtonShowsWithTextAndTouchHidesTheKeyboard() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		View clear = login.findViewById(R.id.img1);
		// img1 is hidden while the phone field is empty, shown once it has text, and hidden again
		// after it is clicked.
		assertEquals(View.INVISIBLE, clear.getVisibility());
		type(login, R.id.et_phone, "138");
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals(View.INVISIBLE, clear.getVisibility());

		// Focuses the phone field and opens the keyboard. A touch-down sent to the activity itself
		// must then hide the keyboard.
		View phone = login.findViewById(R.id.et_phone);
		phone.requestFocus();
		shadowOf(login).setCurrentFocus(phone);
		InputMethodManager keyboard = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(phone, 0);
		long now = SystemClock.uptimeMillis();
		// The arguments are down time and event time now, ACTION_DOWN at x 1 and y 1, and no meta
		// state.
		login.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	/** Opens Login1, enters the phone ("next" is enabled from 11 characters) and waits for the send-code dialog. */
	private static AlertDialog login1AsksToSendTheCode(String phone) throws Exception {
		Login1 login1 = Robolectric.buildActivity(Login1.class).setup().get();
		// For 13800000004, this first types 1380000000, which must leave next disabled.
		type(login1, R.id.phone, phone.substring(0, 10));
		assertFalse(login1.findViewById(R.id.next).isEnabled());
		type(login1, R.id.phone, phone);
		assertTrue(login1.findViewById(R.id.next).isEnabled());
		click(login1, R.id.next);
		// The dialog only appears once the server has answered, so it is awaited rather than read
		// at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void login1OkSendsTheCodeAndOpensLogin2() throws Exception {
		// OK must send an SMS and open Login2 with the phone. The server holding a code for that
		// phone proves the send took place.
		login1AsksToSendTheCode("13800000004").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent intent = waitForStarted();
		assertEquals(Login2.class.getName(), intent.getComponent().getClassName());
		assertEquals("13800000004", intent.getStringExtra("phone"));
		assertNotNull(server.lastSmsCode("13800000004"));
	}

	@Test
	public void login1CancelForgetsTheAccount() throws Exception {
		AlertDialog dialog = login1AsksToSendTheCode("13800000005");
		// An op OpenId is already stored once the dialog is up.
		assertTrue(prefs().getString("OpenId", "").startsWith("op"));
		// Cancel must set OpenId to an empty string rather than remove it; the null default in the
		// check would reveal a removal. It must also send no SMS.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the click leaves on the main looper before preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs().getString("OpenId", null));
		assertNull(server.lastSmsCode("13800000005"));
	}

	@Test
	public void login1ShowsTheMessageOfARefusedPhone() throws Exception {
		Login1 login1 = Robolectric.buildActivity(Login1.class).setup().get();
		// With dashes, the 13 characters enable next but fail the server's 11-digit rule. The
		// server's 1001 message therefore comes back as a toast, and no dialog appears.
		type(login1, R.id.phone, "138-0000-0006");
		click(login1, R.id.next);
		assertEquals("请输入正确的手机号", waitForToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void login1OpensTheOfficialShop() {
		Login1 login1 = Robolectric.buildActivity(Login1.class).setup().get();
		// guanfang opens the main screen with tag 0 and stores bcyoo as OpenId, without any wait.
		click(login1, R.id.guanfang);
		assertOpensMainScreen(shadowOf(login1).getNextStartedActivity(), 0);
		assertEquals("bcyoo", prefs().getString("OpenId", ""));
	}

	private static Login2 openLogin2(String phone) {
		// Login2 takes the phone from this intent extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login2.class).putExtra("phone", phone);
		return Robolectric.buildActivity(Login2.class, intent).setup().get();
	}

	@Test
	public void login2SendsANewCodeAndSignsInWithIt() throws Exception {
		Login2 login2 = openLogin2("13800000007");
		// Lets the countdown that started when the screen opened run for 60 seconds of looper
		// time, so textview11 can be clicked again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		click(login2, R.id.textview11);
		assertEquals("短信已发送至您的手机", waitForToast());
		// Two digits leave login disabled. The server's code, always four digits from %04d,
		// enables it.
		type(login2, R.id.yzm, "12");
		assertFalse(login2.findViewById(R.id.login).isEnabled());
		type(login2, R.id.yzm, server.lastSmsCode("13800000007"));
		assertTrue(login2.findViewById(R.id.login).isEnabled());
		click(login2, R.id.login);
		assertOpensMainScreen(waitForStarted(), 1);
		assertTrue(prefs().getBoolean("isFirstIn", false));
		assertTrue(login2.isFinishing());
	}

	@Test
	public void login2WrongCodeShowsTheMessageAndBackCloses() throws Exception {
		Login2 login2 = openLogin2("13800000008");
		// A code that does not match the one the server stored gives the 验证码错误 toast and opens
		// nothing.
		type(login2, R.id.yzm, "0000");
		click(login2, R.id.login);
		assertEquals("验证码错误", waitForToast());
		assertNull(shadowOf(login2).peekNextStartedActivity());
		// img2 empties the code field, and back finishes Login2.
		click(login2, R.id.img2);
		assertEquals("", ((EditText) login2.findViewById(R.id.yzm)).getText().toString());
		click(login2, R.id.back);
		assertTrue(login2.isFinishing());
	}

	@Test
	public void sendShopDescStoresTheOfficialShop() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// sendShopDesc fetches shop bcyoo. The answer's ShareTitle, ShareDesc and ShareImg end up
		// in preferences as ShopName, ShopDesc and ShareImg, and the main screen opens with tag 0.
		login.sendShopDesc();
		assertOpensMainScreen(waitForStarted(), 0);
		assertEquals("bcyoo", prefs().getString("OpenId", ""));
		assertEquals("不错哟官方店", prefs().getString("ShopName", ""));
		assertEquals("0元开店，商品代发，做甩手掌柜", prefs().getString("ShopDesc", ""));
		assertEquals("http://data.shop.example/img/bcyoo.png", prefs().getString("ShareImg", ""));
	}
}

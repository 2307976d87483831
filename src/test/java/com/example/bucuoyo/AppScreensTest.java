/*
 * Robolectric tests that drive screens directly and check their effects through shadows: Start's
 * routing by stored preferences, Begin's pager and dots, Login2's countdown, the shop screen, the
 * WeChat refresh broadcast and the share-text customizer. Where a screen works on a timer, the
 * main looper's clock is advanced by a set duration rather than waited on. Preferences are written
 * to file "a" before a screen is built, so its onCreate reads them.
 */
package com.example.bucuoyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bucuoyo.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import cn.sharesdk.framework.Platform;

/** The screens and parts that need no server. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

	/**
	 * Uses the same file name and mode that WXPayEntryActivity reads, so values written here are
	 * the ones the screens see.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("a", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a fresh Start on each call and checks that it opens nothing while the clock stands
	 * still. It then advances one second of looper time, expects Start to have finished itself,
	 * and returns the first intent it started.
	 */
	private static Intent startRoutesAfterOneSecond() {
		Activity start = Robolectric.buildActivity(Start.class).setup().get();
		// The jump is scheduled rather than made during setup, so nothing may have started yet.
		assertEquals(null, shadowOf(start).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void startRoutesByTheStoredAccount() {
		// With no stored account, Start goes to Login.
		Intent next = startRoutesAfterOneSecond();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());

		// An OpenId together with isweixin set to true routes to the main screen with tag 0.
		prefs().edit().putString("OpenId", "op1").putBoolean("isweixin", true).commit();
		next = startRoutesAfterOneSecond();
		assertEquals(WXPayEntryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("tag", -1));

		// The same OpenId with isweixin false gives tag 1 instead.
		prefs().edit().putBoolean("isweixin", false).commit();
		assertEquals(1, startRoutesAfterOneSecond().getIntExtra("tag", -1));

		// An empty OpenId with isFirstIn true still reaches the main screen, but with no tag
		// extra, so that screen falls back to its default of 1.
		prefs().edit().putString("OpenId", "").putBoolean("isFirstIn", true).commit();
		next = startRoutesAfterOneSecond();
		assertEquals(WXPayEntryActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("tag"));
	}

	@Test
	public void beginShowsThreePagesWhoseDotsFollowAndOpensLogin1() {
		Begin begin = Robolectric.buildActivity(Begin.class).setup().get();
		ViewPager pager = (ViewPager) begin.findViewById(R.id.viewpager);
		// Three pages are expected. For each page, only the matching dot may show dot_focused and
		// the other two dot_normal, compared by the resource each background was created from.
		assertEquals(3, pager.getAdapter().getCount());
		int[] dots = { R.id.dot_1, R.id.dot_2, R.id.dot_3 };
		Set<String> texts = new HashSet<String>();
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page);
			// Runs pending main-looper work so that the dots reflect the page just selected.
			shadowOf(Looper.getMainLooper()).idle();
			for (int dot = 0; dot < 3; dot++) {
				int expected = dot == page ? R.drawable.dot_focused : R.drawable.dot_normal;
				assertEquals(expected, shadowOf(begin.findViewById(dots[dot]).getBackground()).getCreatedFromResId());
			}
			// Only the pages the pager currently holds are its children. Texts are therefore
			// gathered at every position, and the set drops repeats.
			for (int child = 0; child < pager.getChildCount(); child++) {
				View item = pager.getChildAt(child);
				texts.add(((TextView) item.findViewById(R.id.text1)).getText() + "|"
						+ ((TextView) item.findViewById(R.id.text2)).getText());
			}
		}
		// Three distinct title|subtitle pairs show that each page got its own text.
		assertEquals(3, texts.size());
		assertTrue(texts.contains("免费开店|0元开店，商品代发，做甩手掌柜"));
		assertTrue(texts.contains("优质货源|100%正品，优质保证，多种商品任你选"));
		assertTrue(texts.contains("安全方便|轻松管理，一键体现，赚钱就是这么容易"));

		// The begin button must open Login1.
		begin.findViewById(R.id.begin).performClick();
		assertEquals(Login1.class.getName(), shadowOf(begin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void countdownRunsOnLogin2AndEndsClickable() {
		// Login2 needs a phone extra. Its countdown label textview11 is read after 10 seconds and
		// again after 61 seconds of looper time.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login2.class).putExtra("phone", "13800000000");
		Login2 login2 = Robolectric.buildActivity(Login2.class, intent).setup().get();
		TextView countdown = (TextView) login2.findViewById(R.id.textview11);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Ten seconds in, the label reads 验证码(n)秒 for some number n, cannot be clicked and is
		// gray.
		assertTrue(countdown.getText().toString().matches("验证码\\(\\d+\\)秒"));
		assertFalse(countdown.isClickable());
		assertEquals(login2.getResources().getColor(R.color.gray), countdown.getCurrentTextColor());

		// A further 51 seconds, 61 in all, passes the end of the countdown. The label resets to
		// 获取验证码, becomes clickable and turns black.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
		assertEquals("获取验证码", countdown.getText().toString());
		assertTrue(countdown.isClickable());
		assertEquals(login2.getResources().getColor(R.color.black), countdown.getCurrentTextColor());
	}

	@Test
	public void mainScreenShowsTheStoredShop() {
		prefs().edit().putString("ShopName", "小店").putString("ShopDesc", "好货").putString("ShopNo", "bcy1").commit();
		// Tag 0 must give the WeChat title.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra("tag", 0);
		Activity main = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
		assertEquals("小店", ((TextView) main.findViewById(R.id.textView1)).getText().toString());
		assertEquals("好货", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
		assertEquals("bcy1", ((TextView) main.findViewById(R.id.textView3)).getText().toString());
		assertEquals("微信登录", main.getTitle().toString());
	}

	@Test
	public void weChatRefreshBroadcastRegistersTheApp() {
		// WeChat's refresh action must lead the app to register YOUR_WX_APP_ID. The idle call lets
		// the queued broadcast reach its receiver before the check.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(WXAPIFactory.isRegistered("YOUR_WX_APP_ID"));
	}

	@Test
	public void shareTextGetsThePlatformSuffix() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		String title = context.getString(R.string.share_title);
		// Each of these four platform names must end up with the share title followed by that
		// platform's own suffix string.
		String[][] platforms = { { "WechatMoments", context.getString(R.string.share_to_wechatmoment) },
				{ "SinaWeibo", context.getString(R.string.share_to_sina) },
				{ "TencentWeibo", context.getString(R.string.share_to_tencent) },
				{ "ShortMessage", context.getString(R.string.share_to_sms) } };
		for (String[] platform : platforms) {
			Platform.ShareParams params = new Platform.ShareParams();
			new ShareContentCustomizeDemo().onShare(new Platform(context, platform[0]), params);
			assertEquals(title + platform[1], params.getText());
		}
		// Any other platform, QQ here, must leave text that was already set unchanged.
		Platform.ShareParams other = new Platform.ShareParams();
		other.setText("原文");
		new ShareContentCustomizeDemo().onShare(new Platform(context, "QQ"), other);
		assertEquals("原文", other.getText());
	}
}

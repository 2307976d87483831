/*
 * Shows the shop name, description and number saved in the private preferences file "a", each
 * empty where its key is missing. The window title comes from the intent's tag extra.
 */
package com.example.bucuoyo.wxapi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.example.bucuoyo.R;

/** 主界面：显示登录保存的店铺；tag 0 微信登录，1 手机登录 */
public class WXPayEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		SharedPreferences sp = getSharedPreferences("a", MODE_PRIVATE);
		((TextView) findViewById(R.id.textView1)).setText(sp.getString("ShopName", ""));
		((TextView) findViewById(R.id.textView2)).setText(sp.getString("ShopDesc", ""));
		((TextView) findViewById(R.id.textView3)).setText(sp.getString("ShopNo", ""));
		// Only tag 0 gives 微信登录; tag 1, any other value, or no extra at all falls back to the
		// default of 1 and gives 手机登录.
		setTitle(getIntent().getIntExtra("tag", 1) == 0 ? "微信登录" : "手机登录");
	}
}

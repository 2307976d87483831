/*
 * Splash screen that reads saved login flags, waits one second, then opens either the login screen
 * or WXPayEntryActivity. The isFirstIn flag is checked before the saved OpenId. The handler field
 * is shared with onDestroy so the pending jump can be cancelled.
 */
package com.example.bucuoyo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.example.bucuoyo.wxapi.WXPayEntryActivity;

public class Start extends Activity {
    boolean isFirstIn;
    SharedPreferences sp;
    String ShopNo;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        // Private preferences file "a"; these keys must match what the login and
        // payment screens write.
        this.sp = getSharedPreferences("a", MODE_PRIVATE);
        this.ShopNo = this.sp.getString("ShopNo", "");
        // A missing key reads as false, so a fresh install with no saved data goes on to the
        // OpenId check, not straight to WXPayEntryActivity.
        this.isFirstIn = this.sp.getBoolean("isFirstIn", false);
        // Splash delay, then route to login or the main screen
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                if (Start.this.isFirstIn) {
                    // This branch adds no "tag" extra, unlike the logged-in path below.
                    intent.setClass(Start.this, WXPayEntryActivity.class);
                } else {
                    Log.w("=====", "===" + Start.this.sp.getString("OpenId", ""));
                    // A missing OpenId defaults to an empty string, so "never saved" and "saved
                    // empty" both lead to Login.
                    if (Start.this.sp.getString("OpenId", "").equals("")) {
                        intent.setClass(Start.this, Login.class);
                    } else {
                        // The extra is 0 only when isweixin is saved as true; false or missing
                        // both give 1.
                        if (Start.this.sp.getBoolean("isweixin", false)) {
                            intent.putExtra("tag", 0);
                        } else {
                            intent.putExtra("tag", 1);
                        }
                        intent.setClass(Start.this, WXPayEntryActivity.class);
                    }
                }
                Start.this.startActivity(intent);
                // Finishing here takes the splash off the back stack, so pressing back on the next
                // screen does not return to it.
                Start.this.finish();
            }
        }, 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash before the delay ends must not open the next screen afterwards.
        this.handler.removeCallbacksAndMessages(null);
    }
}

/*
 * Shows a loading dialog whose image plays a frame animation beside a message. The constructor
 * only stores both, and onCreate applies them to the inflated layout.
 */
package com.example.bucuoyo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 加载对话框：逐帧动画加提示文字
 */
public class CustomProgressDialog extends Dialog {
	private final String mMessage;
	private final int mAnimResId;
	private ImageView mLoadingIv;

	public CustomProgressDialog(Context context, String message, int animResId) {
		super(context);
		mMessage = message;
		mAnimResId = animResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progressdialog);
		mLoadingIv = (ImageView) findViewById(R.id.loadingIv);
		mLoadingIv.setBackgroundResource(mAnimResId);
		((TextView) findViewById(R.id.loadingTv)).setText(mMessage);
	}

	@Override
	protected void onStart() {
		// This runs after onCreate, so mLoadingIv is already set. The resource passed in must give
		// an AnimationDrawable background, or this cast throws.
		super.onStart();
		((AnimationDrawable) mLoadingIv.getBackground()).start();
	}
}

/*
 * Drives a verification-code label through a countdown. While the timer runs, each tick greys the
 * TextView, blocks clicks and shows the remaining whole seconds. On finish it restores black text,
 * the original prompt and clickability.
 */
package com.example.bucuoyo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.widget.TextView;

/**
 * 文件描述：验证码倒计时工具类
 */
@SuppressLint("ResourceAsColor")
public class CountDownTimerUtils extends CountDownTimer{

	private TextView mTextView;
	private Context mContext;

	/**
	 * @param textview 该CountDownTimer对象在使用的时候需要设置基于的TextView
	 * @param millisInFuture 未来时间 millisInFuture
	 * @param countDownInterval 间隔时间
	 * @param context 上下文
	 */
	public CountDownTimerUtils(TextView textview, long millisInFuture, long countDownInterval, Context context) {
		super(millisInFuture, countDownInterval);
		mTextView = textview; 
		mContext = context;
	}
	
	@SuppressLint("ResourceAsColor")
	@Override
	public void onTick(long millisUntilFinished) {
		// Clicks are disabled again on every tick, so the label stays locked for the whole
		// countdown.
		mTextView.setClickable(false); //设置不可点击
		mTextView.setTextColor(mContext.getResources().getColor(R.color.gray));
		// Integer division drops the fraction, so 42300 ms left shows 验证码(42)秒.
		SpannableString spannableString = new SpannableString("验证码(" + millisUntilFinished / 1000 + ")秒"); //拼接字符串
		mTextView.setText(spannableString);
	}

	@Override
	public void onFinish() {
		mTextView.setTextColor(mContext.getResources().getColor(R.color.black));
		mTextView.setText("获取验证码");
		mTextView.setClickable(true);//重新获得点击
	}
}

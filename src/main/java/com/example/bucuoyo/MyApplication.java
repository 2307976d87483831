/*
 * Keeps one static list shared by the whole process, to which add appends activities in call
 * order, duplicates included.
 */
package com.example.bucuoyo;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {
	/** 登录流程中打开的界面 **/
	private static final List<Activity> activities = new LinkedList<Activity>();

	public static void add(Activity activity) {
		activities.add(activity);
	}
}

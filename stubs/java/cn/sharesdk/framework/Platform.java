/* Stand-in for ShareSDK's Platform (cn.sharesdk; not served): a share target known by its name. */
package cn.sharesdk.framework;

import android.content.Context;

public class Platform {
	private final Context context;
	private final String name;

	public Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public Context getContext() {
		return context;
	}

	public String getName() {
		return name;
	}

	public static class ShareParams {
		private String text;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
}

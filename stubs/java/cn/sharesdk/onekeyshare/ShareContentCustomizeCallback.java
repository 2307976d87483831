/* Stand-in for ShareSDK's one-key-share customizing callback (cn.sharesdk; not served). */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}

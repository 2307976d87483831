/*
 * Builds the text to share, per platform, just before the one-key share sends it. The callback
 * starts from a shared title string and adds a suffix chosen by the platform's exact name. Other
 * platforms get no setText call, so their text is left as it already was.
 */
package com.example.bucuoyo;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
    @Override
    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
        String shareText = platform.getContext().getString(R.string.share_title);
        // Names are compared exactly and case-sensitively, so any other spelling falls through all
        // four branches.
        if ("WechatMoments".equals(platform.getName())) {
            paramsToShare.setText(shareText + platform.getContext().getString(R.string.share_to_wechatmoment));
        } else if ("SinaWeibo".equals(platform.getName())) {
            paramsToShare.setText(shareText + platform.getContext().getString(R.string.share_to_sina));
        } else if ("TencentWeibo".equals(platform.getName())) {
            paramsToShare.setText(shareText + platform.getContext().getString(R.string.share_to_tencent));
        } else if ("ShortMessage".equals(platform.getName())) {
            paramsToShare.setText(shareText + platform.getContext().getString(R.string.share_to_sms));
        }
    }
}

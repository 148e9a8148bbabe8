// Stand-in for Aliyun's downloader (served by no registry here): asked for a new PlayAuth when one expires.
package com.aliyun.vodplayer.downloader;

import com.aliyun.vodplayer.media.AliyunPlayAuth;

public interface AliyunRefreshPlayAuthCallback {
    AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format, String title, boolean encrypted);
}

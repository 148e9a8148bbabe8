// Stand-in for Aliyun's downloader (served by no registry here): asked for new STS credentials when they expire.
package com.aliyun.vodplayer.downloader;

import com.aliyun.vodplayer.media.AliyunVidSts;

public interface AliyunRefreshStsCallback {
    AliyunVidSts refreshSts(String vid, String quality, String format, String title, boolean encrypted);
}

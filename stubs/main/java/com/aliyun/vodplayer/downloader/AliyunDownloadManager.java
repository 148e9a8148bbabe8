// Stand-in for Aliyun's downloader (served by no registry here). SKELETON: to be filled.
package com.aliyun.vodplayer.downloader;

import android.content.Context;

import com.aliyun.vodplayer.media.AliyunVidSts;

import java.util.ArrayList;
import java.util.List;

public class AliyunDownloadManager {
    private static AliyunDownloadManager instance;

    public static synchronized AliyunDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AliyunDownloadManager();
        }
        return instance;
    }

    public void setDownloadConfig(AliyunDownloadConfig config) { }
    public void setRefreshAuthCallBack(AliyunRefreshPlayAuthCallback callback) { }
    public void setRefreshStsCallback(AliyunRefreshStsCallback callback) { }
    public void addDownloadInfoListener(AliyunDownloadInfoListener listener) { }
    public void prepareDownloadMedia(AliyunVidSts vidSts) { }
    public void addDownloadMedia(AliyunDownloadMediaInfo info) { }
    public void removeDownloadMedia(AliyunDownloadMediaInfo info) { }
    public void startDownloadMedia(AliyunDownloadMediaInfo info) { }
    public void stopDownloadMedia(AliyunDownloadMediaInfo info) { }
    public List<AliyunDownloadMediaInfo> getDownloadingMedias() { return new ArrayList<>(); }
}

// Stand-in for Aliyun's downloader (served by no registry here): asks the VOD service for a vid's
// play info, one entry per quality and format, and downloads the chosen ones over HTTP into the
// configured folder, at most the configured number at once, telling the listeners.
package com.aliyun.vodplayer.downloader;

import android.content.Context;

import com.aliyun.vodplayer.VodClient;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.vod.model.v20170321.GetPlayInfoResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AliyunDownloadManager {
    private static AliyunDownloadManager instance;

    private final OkHttpClient http = new OkHttpClient();
    private final List<AliyunDownloadInfoListener> listeners = new CopyOnWriteArrayList<>();
    private AliyunDownloadConfig config = new AliyunDownloadConfig();
    // The listed entries; the running downloads with their calls; those waiting for a slot
    private final List<AliyunDownloadMediaInfo> medias = new ArrayList<>();
    private final Map<AliyunDownloadMediaInfo, Call> running = new HashMap<>();
    private final Deque<AliyunDownloadMediaInfo> waiting = new ArrayDeque<>();

    public static synchronized AliyunDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AliyunDownloadManager();
        }
        return instance;
    }

    public synchronized void setDownloadConfig(AliyunDownloadConfig config) {
        this.config = config;
    }

    // The stand-in service's credentials don't expire, so the manager never asks for new ones.
    public void setRefreshAuthCallBack(AliyunRefreshPlayAuthCallback callback) { }

    public void setRefreshStsCallback(AliyunRefreshStsCallback callback) { }

    public void addDownloadInfoListener(AliyunDownloadInfoListener listener) {
        listeners.add(listener);
    }

    public void prepareDownloadMedia(AliyunVidSts vidSts) {
        GetPlayInfoResponse response;
        try {
            response = VodClient.getPlayInfo(vidSts.getVid(), vidSts.getAcId(), vidSts.getAkSceret(),
                    vidSts.getSecurityToken());
        } catch (ClientException e) {
            AliyunDownloadMediaInfo info = new AliyunDownloadMediaInfo();
            info.setVid(vidSts.getVid());
            info.setQuality(vidSts.getQuality());
            info.setStatus(AliyunDownloadMediaInfo.Status.Error);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onError(info, -1, e.getErrCode() + ": " + e.getErrMsg(), e.getRequestId());
            }
            return;
        }
        // Each listener gets entries of its own, all in Prepare, so that each one chooses alike
        // (an entry is then known by its vid, quality and format). Downloads started meanwhile
        // report only once all listeners have chosen, as they need this lock.
        synchronized (this) {
            for (AliyunDownloadInfoListener listener : listeners) {
                List<AliyunDownloadMediaInfo> list = new ArrayList<>();
                GetPlayInfoResponse.VideoBase base = response.getVideoBase();
                for (GetPlayInfoResponse.PlayInfo playInfo : response.getPlayInfoList()) {
                    AliyunDownloadMediaInfo info = new AliyunDownloadMediaInfo();
                    info.setVid(vidSts.getVid());
                    info.setQuality(playInfo.getDefinition());
                    info.setFormat(playInfo.getFormat());
                    info.setSize(playInfo.getSize());
                    // in ms
                    info.setDuration((long) (Double.parseDouble(playInfo.getDuration()) * 1000));
                    info.setTitle(base.getTitle());
                    info.setCoverUrl(base.getCoverURL());
                    info.setSavePath(new File(config.getDownloadDir(),
                            info.getVid() + "_" + info.getQuality() + "." + info.getFormat()).getPath());
                    info.setStatus(AliyunDownloadMediaInfo.Status.Prepare);
                    info.url = playInfo.getPlayURL();
                    list.add(info);
                }
                listener.onPrepared(list);
            }
        }
    }

    public synchronized void addDownloadMedia(AliyunDownloadMediaInfo info) {
        info = known(info);
        if (!medias.contains(info)) {
            medias.add(info);
        }
    }

    /** Takes it off the list; a running download goes on (stopDownloadMedia stops it). */
    public synchronized void removeDownloadMedia(AliyunDownloadMediaInfo info) {
        medias.remove(known(info));
    }

    public synchronized void startDownloadMedia(AliyunDownloadMediaInfo info) {
        info = known(info);
        AliyunDownloadMediaInfo.Status status = info.getStatus();
        if (status == AliyunDownloadMediaInfo.Status.Start || status == AliyunDownloadMediaInfo.Status.Wait
                || status == AliyunDownloadMediaInfo.Status.Complete) {
            return;
        }
        if (running.size() < config.getMaxNums()) {
            run(info);
        } else {
            info.setStatus(AliyunDownloadMediaInfo.Status.Wait);
            waiting.add(info);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onWait(info);
            }
        }
    }

    public synchronized void stopDownloadMedia(AliyunDownloadMediaInfo info) {
        info = known(info);
        Call call = running.remove(info);
        if (call == null && !waiting.remove(info)) {
            return;
        }
        if (call != null) {
            call.cancel();
        }
        info.setStatus(AliyunDownloadMediaInfo.Status.Stop);
        for (AliyunDownloadInfoListener listener : listeners) {
            listener.onStop(info);
        }
        next();
    }

    public synchronized List<AliyunDownloadMediaInfo> getDownloadingMedias() {
        return new ArrayList<>(medias);
    }

    /** The manager's entry of the same vid, quality and format (running, waiting or listed), else info. */
    private AliyunDownloadMediaInfo known(AliyunDownloadMediaInfo info) {
        List<AliyunDownloadMediaInfo> all = new ArrayList<>(running.keySet());
        all.addAll(waiting);
        all.addAll(medias);
        for (AliyunDownloadMediaInfo media : all) {
            if (Objects.equals(media.getVid(), info.getVid()) && Objects.equals(media.getQuality(), info.getQuality())
                    && Objects.equals(media.getFormat(), info.getFormat())) {
                return media;
            }
        }
        return info;
    }

    private void run(final AliyunDownloadMediaInfo info) {
        final Call call = http.newCall(new Request.Builder().url(info.url).build());
        info.setStatus(AliyunDownloadMediaInfo.Status.Start);
        info.setProgress(0);
        running.put(info, call);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(info, call);
            }
        }).start();
    }

    private void next() {
        while (!waiting.isEmpty() && running.size() < config.getMaxNums()) {
            run(waiting.poll());
        }
    }

    private void download(AliyunDownloadMediaInfo info, Call call) {
        synchronized (this) {
            if (running.get(info) != call) {
                return;
            }
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onStart(info);
            }
        }
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                end(info, call, response.code(), response.message());
                return;
            }
            File file = new File(info.getSavePath());
            file.getParentFile().mkdirs();
            long length = response.body().contentLength();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    progress(info, call, length > 0 ? (int) (done * 100 / length) : 0);
                }
            }
            progress(info, call, 100);
            end(info, call, 0, null);
        } catch (IOException e) {
            end(info, call, -1, e.toString());
        }
    }

    private synchronized void progress(AliyunDownloadMediaInfo info, Call call, int percent) {
        if (running.get(info) == call && percent > info.getProgress()) {
            info.setProgress(percent);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onProgress(info, percent);
            }
        }
    }

    /** Ends a download that is still running: Complete when error is null. */
    private synchronized void end(AliyunDownloadMediaInfo info, Call call, int code, String error) {
        if (running.get(info) != call) {
            return;
        }
        running.remove(info);
        if (error == null) {
            info.setStatus(AliyunDownloadMediaInfo.Status.Complete);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onCompletion(info);
            }
        } else {
            info.setStatus(AliyunDownloadMediaInfo.Status.Error);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onError(info, code, error, null);
            }
        }
        next();
    }
}

// Stand-in for Aliyun's player SDK (served by no registry here): the VOD player, playing through
// android.media.MediaPlayer. A vid's play URLs come from the VOD service through VodClient.
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.aliyun.vodplayer.VodClient;
import com.aliyuncs.vod.model.v20170321.GetPlayInfoResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AliyunVodPlayer {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IAliyunVodPlayer.OnPreparedListener preparedListener;
    private IAliyunVodPlayer.OnFirstFrameStartListener firstFrameStartListener;
    private IAliyunVodPlayer.OnErrorListener errorListener;
    private IAliyunVodPlayer.OnCompletionListener completionListener;
    private IAliyunVodPlayer.OnSeekCompleteListener seekCompleteListener;
    private IAliyunVodPlayer.OnStoppedListener stoppedListener;
    private IAliyunVodPlayer.OnChangeQualityListener changeQualityListener;
    private IAliyunVodPlayer.OnCircleStartListener circleStartListener;
    private IAliyunVodPlayer.PlayerState state = IAliyunVodPlayer.PlayerState.Idle;
    private int sourceCount;            // counts sources, so that work for an older one is dropped
    private List<GetPlayInfoResponse.PlayInfo> playInfos;  // the vid's streams; null for a local source
    private String url;                 // the URL played; null while a vid's streams are asked for
    private boolean prepared;           // the MediaPlayer is prepared, started, paused or completed
    private boolean playWhenPrepared;
    private boolean firstFrameStarted;
    private boolean seeking;            // a seekTo of the caller is under way
    private String pendingQuality;      // asked for before the streams were known
    private String switchingTo;         // the quality switched to, until its position is restored
    private int resumeAt;
    private boolean autoPlay;
    private boolean circlePlay;
    private boolean mute;
    private int volume = 100;
    private float speed = 1;
    private IAliyunVodPlayer.VideoScalingMode scalingMode = IAliyunVodPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private String referer;

    public AliyunVodPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                applyScalingMode();
                if (switchingTo != null) {
                    // the switch ends in onSeekComplete
                    mp.seekTo(resumeAt);
                    return;
                }
                state = IAliyunVodPlayer.PlayerState.Prepared;
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
                if (autoPlay || playWhenPrepared) {
                    start();
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (switchingTo != null) {
                    String quality = switchingTo;
                    switchingTo = null;
                    if (playWhenPrepared) {
                        start();
                    }
                    if (changeQualityListener != null) {
                        changeQualityListener.onChangeQualitySuccess(quality);
                    }
                } else if (seeking) {
                    seeking = false;
                    if (seekCompleteListener != null) {
                        seekCompleteListener.onSeekComplete();
                    }
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (circlePlay) {
                    // A completed MediaPlayer starts again from 0.
                    start();
                    if (circleStartListener != null) {
                        circleStartListener.onCircleStart();
                    }
                } else {
                    state = IAliyunVodPlayer.PlayerState.Completed;
                    firstFrameStarted = false;  // a start after the end shows a first frame again
                    if (completionListener != null) {
                        completionListener.onCompletion();
                    }
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(what, extra, "MediaPlayer error " + what + "/" + extra);
                return true;
            }
        });
    }

    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    public void setOnPreparedListener(IAliyunVodPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnFirstFrameStartListener(IAliyunVodPlayer.OnFirstFrameStartListener l) {
        firstFrameStartListener = l;
    }

    public void setOnErrorListener(IAliyunVodPlayer.OnErrorListener l) {
        errorListener = l;
    }

    public void setOnCompletionListener(IAliyunVodPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnSeekCompleteListener(IAliyunVodPlayer.OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    public void setOnStoppedListner(IAliyunVodPlayer.OnStoppedListener l) {
        stoppedListener = l;
    }

    public void setOnChangeQualityListener(IAliyunVodPlayer.OnChangeQualityListener l) {
        changeQualityListener = l;
    }

    public void setOnCircleStartListener(IAliyunVodPlayer.OnCircleStartListener l) {
        circleStartListener = l;
    }

    /**
     * MediaPlayer keeps no playing cache, and the project turns it off: nothing to do.
     */
    public void setPlayingCache(boolean enable, String dir, int maxDurationSeconds, long maxSizeMB) {
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public IAliyunVodPlayer.PlayerState getPlayerState() {
        return state;
    }

    /**
     * The URL is opened from the main looper, after the props that came with it (the referer).
     */
    public void prepareAsync(AliyunLocalSource source) {
        final int id = newSource();
        url = source.getSource();
        if (pendingQuality != null) {
            changeQuality(pendingQuality);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (id == sourceCount) {
                    open(url);
                }
            }
        });
    }

    public void prepareAsync(final AliyunVidSts source) {
        fetch(new Callable<GetPlayInfoResponse>() {
            @Override
            public GetPlayInfoResponse call() throws Exception {
                return VodClient.getPlayInfo(source.getVid(), source.getAcId(), source.getAkSceret(),
                        source.getSecurityToken());
            }
        }, source.getQuality());
    }

    public void prepareAsync(final AliyunPlayAuth source) {
        fetch(new Callable<GetPlayInfoResponse>() {
            @Override
            public GetPlayInfoResponse call() throws Exception {
                return VodClient.getPlayInfo(source.getVid(), source.getPlayAuth());
            }
        }, null);
    }

    /**
     * After stop the MediaPlayer has to prepare again, so start plays from the start.
     */
    public void start() {
        if (state == IAliyunVodPlayer.PlayerState.Stopped) {
            replay();
        } else if (!prepared || switchingTo != null) {
            playWhenPrepared = true;
        } else if (!mediaPlayer.isPlaying()) {
            playWhenPrepared = false;
            mediaPlayer.start();
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            state = IAliyunVodPlayer.PlayerState.Started;
            if (!firstFrameStarted) {
                firstFrameStarted = true;
                if (firstFrameStartListener != null) {
                    firstFrameStartListener.onFirstFrameStart();
                }
            }
        }
    }

    public void stop() {
        sourceCount++;
        playWhenPrepared = false;
        switchingTo = null;
        seeking = false;
        prepared = false;
        mediaPlayer.reset();
        state = IAliyunVodPlayer.PlayerState.Stopped;
        if (stoppedListener != null) {
            stoppedListener.onStopped();
        }
    }

    /**
     * Frees the MediaPlayer for good; work still under way for a source is dropped.
     */
    public void release() {
        sourceCount++;
        prepared = false;
        mediaPlayer.release();
    }

    public void pause() {
        playWhenPrepared = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (state == IAliyunVodPlayer.PlayerState.Started) {
            state = IAliyunVodPlayer.PlayerState.Paused;
        }
    }

    /**
     * Prepares the URL again and plays it from the start.
     */
    public void replay() {
        playWhenPrepared = true;
        if (url != null) {
            switchingTo = null;
            seeking = false;
            firstFrameStarted = false;
            state = IAliyunVodPlayer.PlayerState.Idle;
            open(url);
        }
    }

    public void seekTo(int ms) {
        if (prepared && switchingTo == null) {
            seeking = true;
            mediaPlayer.seekTo(ms);
        }
    }

    /**
     * At the end, playback starts again from 0 and onCircleStart fires instead of onCompletion.
     */
    public void setCirclePlay(boolean circle) {
        circlePlay = circle;
    }

    /**
     * Switches to the vid's stream of that definition, at the same position. A local source has
     * no other stream. Asked for before the streams are known, it is answered once they are.
     */
    public void changeQuality(String quality) {
        if (url == null) {
            pendingQuality = quality;
            return;
        }
        pendingQuality = null;
        GetPlayInfoResponse.PlayInfo info = find(quality);
        if (info == null) {
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "no stream of quality " + quality);
            }
        } else if (info.getPlayURL().equals(url)) {
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualitySuccess(quality);
            }
        } else {
            switchingTo = quality;
            resumeAt = (int) getCurrentPosition();
            playWhenPrepared = state == IAliyunVodPlayer.PlayerState.Started;
            open(info.getPlayURL());
        }
    }

    public void setPlaySpeed(float speed) {
        this.speed = speed;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public float getPlaySpeed() {
        return speed;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * 0 to 100.
     */
    public void setVolume(int volume) {
        this.volume = volume;
        applyVolume();
    }

    public void setMuteMode(boolean mute) {
        this.mute = mute;
        applyVolume();
    }

    public void setVideoScalingMode(IAliyunVodPlayer.VideoScalingMode mode) {
        scalingMode = mode;
        if (prepared) {
            applyScalingMode();
        }
    }

    public IAliyunVodPlayer.VideoScalingMode getVideoScalingMode() {
        return scalingMode;
    }

    /**
     * Sent as the Referer header when a URL is opened.
     */
    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getReferer() {
        return referer;
    }

    private int newSource() {
        sourceCount++;
        playInfos = null;
        url = null;
        prepared = false;
        firstFrameStarted = false;
        seeking = false;
        switchingTo = null;
        mediaPlayer.reset();
        state = IAliyunVodPlayer.PlayerState.Idle;
        return sourceCount;
    }

    /**
     * Asks the VOD service for the vid's streams off the main thread, then plays one on the main
     * looper: the asked quality's, else the first that is not m3u8.
     */
    private void fetch(final Callable<GetPlayInfoResponse> request, final String quality) {
        final int id = newSource();
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetPlayInfoResponse response = null;
                String error = null;
                try {
                    response = request.call();
                } catch (Exception e) {
                    error = e.getMessage();
                }
                final GetPlayInfoResponse answer = response;
                final String message = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id != sourceCount) {
                            return;
                        }
                        if (answer == null) {
                            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, message);
                            return;
                        }
                        playInfos = answer.getPlayInfoList();
                        GetPlayInfoResponse.PlayInfo info = find(pendingQuality != null ? pendingQuality : quality);
                        for (int i = 0; info == null && i < playInfos.size(); i++) {
                            // HLS streams are skipped on this fallback, whereas Aliyun's own
                            // player plays m3u8 streams as well as single files.
                            if (!"m3u8".equals(playInfos.get(i).getFormat())) {
                                info = playInfos.get(i);
                            }
                        }
                        if (info == null) {
                            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "no playable stream");
                            return;
                        }
                        url = info.getPlayURL();
                        if (pendingQuality != null) {
                            changeQuality(pendingQuality);
                        }
                        open(url);
                    }
                });
            }
        }).start();
    }

    private GetPlayInfoResponse.PlayInfo find(String quality) {
        if (playInfos != null && quality != null) {
            for (GetPlayInfoResponse.PlayInfo info : playInfos) {
                if (quality.equals(info.getDefinition())) {
                    return info;
                }
            }
        }
        return null;
    }

    private void open(String playUrl) {
        url = playUrl;
        prepared = false;
        mediaPlayer.reset();
        Map<String, String> headers = new HashMap<>();
        if (referer != null) {
            headers.put("Referer", referer);
        }
        try {
            mediaPlayer.setDataSource(context, Uri.parse(playUrl), headers);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, String.valueOf(e.getMessage()));
        }
    }

    private void fail(int what, int extra, String msg) {
        state = IAliyunVodPlayer.PlayerState.Error;
        prepared = false;
        switchingTo = null;
        if (errorListener != null) {
            errorListener.onError(what, extra, msg);
        }
    }

    private void applyVolume() {
        float v = mute ? 0 : volume / 100f;
        mediaPlayer.setVolume(v, v);
    }

    private void applyScalingMode() {
        mediaPlayer.setVideoScalingMode(scalingMode == IAliyunVodPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT
                ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
    }
}

// Stand-in for Aliyun's player SDK (served by no registry here). SKELETON: to be filled.
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.view.SurfaceHolder;

public class AliyunVodPlayer {
    public AliyunVodPlayer(Context context) { }
    public void setDisplay(SurfaceHolder holder) { }
    public void setOnPreparedListener(IAliyunVodPlayer.OnPreparedListener l) { }
    public void setOnFirstFrameStartListener(IAliyunVodPlayer.OnFirstFrameStartListener l) { }
    public void setOnErrorListener(IAliyunVodPlayer.OnErrorListener l) { }
    public void setOnCompletionListener(IAliyunVodPlayer.OnCompletionListener l) { }
    public void setOnSeekCompleteListener(IAliyunVodPlayer.OnSeekCompleteListener l) { }
    public void setOnStoppedListner(IAliyunVodPlayer.OnStoppedListener l) { }
    public void setOnChangeQualityListener(IAliyunVodPlayer.OnChangeQualityListener l) { }
    public void setOnCircleStartListener(IAliyunVodPlayer.OnCircleStartListener l) { }
    public void setPlayingCache(boolean enable, String dir, int maxDurationSeconds, long maxSizeMB) { }
    public long getCurrentPosition() { return 0; }
    public long getDuration() { return 0; }
    public IAliyunVodPlayer.PlayerState getPlayerState() { return IAliyunVodPlayer.PlayerState.Idle; }
    public void prepareAsync(AliyunLocalSource source) { }
    public void prepareAsync(AliyunVidSts source) { }
    public void prepareAsync(AliyunPlayAuth source) { }
    public void start() { }
    public void stop() { }
    public void pause() { }
    public void replay() { }
    public void seekTo(int ms) { }
    public void setCirclePlay(boolean circle) { }
    public void changeQuality(String quality) { }
    public void setPlaySpeed(float speed) { }
    public void setAutoPlay(boolean autoPlay) { }
    public void setVolume(int volume) { }
    public void setMuteMode(boolean mute) { }
    public void setVideoScalingMode(IAliyunVodPlayer.VideoScalingMode mode) { }
    public void setReferer(String referer) { }
}

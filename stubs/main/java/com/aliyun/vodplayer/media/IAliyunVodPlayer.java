// Stand-in for Aliyun's player SDK (served by no registry here): the player's listener types, scaling modes and states.
package com.aliyun.vodplayer.media;

public interface IAliyunVodPlayer {
    enum VideoScalingMode { VIDEO_SCALING_MODE_SCALE_TO_FIT, VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING }

    enum PlayerState { Idle, Prepared, Started, Paused, Stopped, Completed, Error }

    interface OnPreparedListener { void onPrepared(); }

    interface OnFirstFrameStartListener { void onFirstFrameStart(); }

    interface OnErrorListener { void onError(int arg0, int arg1, String msg); }

    interface OnCompletionListener { void onCompletion(); }

    interface OnSeekCompleteListener { void onSeekComplete(); }

    interface OnStoppedListener { void onStopped(); }

    interface OnChangeQualityListener {
        void onChangeQualitySuccess(String finalQuality);

        void onChangeQualityFail(int code, String msg);
    }

    interface OnCircleStartListener { void onCircleStart(); }
}

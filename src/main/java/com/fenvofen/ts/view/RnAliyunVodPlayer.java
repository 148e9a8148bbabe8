/*
 * Wraps an Aliyun VOD player in a React Native view. The view holds a SurfaceView that the player
 * draws into through its holder, with a MarqueeView above it. Props reach the prepare and control
 * methods through the manager; these forward to the player and start or stop the marquee scroll.
 * Every player callback goes back to JS as a topChange event whose message field names it, and
 * handleProgress adds position, duration, state, url and vid. A Handler timer that posts itself
 * again sends that progress event once a second, from first frame or loop start until completion,
 * stop or drop.
 */
package com.fenvofen.ts.view;

import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class RnAliyunVodPlayer extends RelativeLayout {
    public static final String TAG = "RnAliyunVodPlayer";
    /**
     * At 1000 the running timer sends one onProgress event per second.
     */
    private static final long handlerTimerDelay = 1000;         // 定时器的间隔时间，单位毫秒
    private SurfaceView mSurfaceView;
    private MarqueeView mMarqueeView;
    private ThemedReactContext themedReactContext;
    private AliyunVodPlayer aliyunVodPlayer;
    /**
     * These hold the last vid and url given to a prepare method. Both start empty, and preparing
     * one kind of source does not clear the other, so a progress event can carry both.
     */
    private String vid = "";
    private String url = "";
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, and
     * runnableTimer runs there.
     */
    private Handler handlerTimer = new Handler();
    private Runnable runnableTimer = new Runnable() {
        @Override
        public void run() {
            // The field is set in initPlayer and never cleared, so this check does not end the
            // chain. Each tick posts itself again, and only removeCallbacks stops the next post.
            if (aliyunVodPlayer != null) {
                handleProgress();
                handlerTimer.postDelayed(this, handlerTimerDelay);
            }
        }
    };

    public RnAliyunVodPlayer(ThemedReactContext context) {
        // The layout itself takes the current Activity as its context, while initPlayer builds the
        // children and the player with the application context.
        super(context.getCurrentActivity());
        themedReactContext = context;
        Log.d(TAG, "RnAliyunVodPlayer");
        // The player and all listeners exist before the manager applies any prop.
        initPlayer();
    }

    /**
     * Called by the manager when React drops the view. It stops the marquee, the progress timer
     * and playback, releases the player, then detaches the surface.
     */
    public void onDropViewInstance() {
        Log.d(TAG, "onDropViewInstance");
        mMarqueeView.stopScroll();
        // The pending tick is removed before release, so no later tick calls handleProgress on the
        // released player.
        handlerTimer.removeCallbacks(runnableTimer);
        aliyunVodPlayer.stop();
        aliyunVodPlayer.release();
        removeView(mSurfaceView);
        invalidate();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        Log.d(TAG, "requestLayout");
        // On the next pass of the message queue, this re-measures and re-lays out the view exactly
        // at its current bounds. The surface and marquee added in initPlayer are then placed
        // again, since React's own layout pass does not arrange children added natively.
        post(new Runnable() {
            @Override
            public void run() {
                measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
                // 同时重新测量并布局surfaceView
                if (mSurfaceView != null) {
                    // The surface uses its own current bounds, so this repeats its last size and
                    // position rather than deriving new ones from the parent.
                    mSurfaceView.measure(View.MeasureSpec.makeMeasureSpec(mSurfaceView.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(mSurfaceView.getHeight(), View.MeasureSpec.EXACTLY));
                    mSurfaceView.layout(mSurfaceView.getLeft(), mSurfaceView.getTop(), mSurfaceView.getRight(), mSurfaceView.getBottom());
                }
            }
        });
    }

    /**
     * The manager calls this after each batch of prop updates, and it does nothing here.
     */
    protected void onAfterUpdateTransaction() {
    }

    private void initPlayer() {
        // 初始化SurfaceView
        mSurfaceView = new SurfaceView(themedReactContext.getApplicationContext());
        addView(mSurfaceView);
        // 初始化滚动字幕
        mMarqueeView = new MarqueeView(themedReactContext.getApplicationContext());
        // The marquee is added after the surface, so it is drawn above the video.
        addView(mMarqueeView);
        // 绑定surfaceHolder
        SurfaceHolder holder = mSurfaceView.getHolder();
        // The callback is registered before aliyunVodPlayer is assigned. It reads the field only
        // when the surface is created or changed, which happens once the view is attached, after
        // the constructor has finished.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player is bound again on each surface create and on each format or size
                // change, so rendering follows the current surface.
                aliyunVodPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                aliyunVodPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        // 初始化播放器
        aliyunVodPlayer = new AliyunVodPlayer(themedReactContext.getApplicationContext());

        // 添加播放器渲染
        aliyunVodPlayer.setDisplay(holder);

        // 设置播放回调callback
        aliyunVodPlayer.setOnPreparedListener(new IAliyunVodPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                Log.d(TAG, "onPrepared");
                // Each callback builds a new map and sends it as topChange on this view's id. JS
                // tells the events apart only by the message string.
                WritableMap event = Arguments.createMap();
                event.putString("message", "onPrepared");
                themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
                // This sends one immediate progress snapshot. The periodic timer starts only at
                // first frame or at loop start.
                handleProgress();
            }
        });

        aliyunVodPlayer.setOnFirstFrameStartListener(new IAliyunVodPlayer.OnFirstFrameStartListener() {
            @Override
            public void onFirstFrameStart() {
                Log.d(TAG, "onFirstFrameStart");
                WritableMap event = Arguments.createMap();
                event.putString("message", "onFirstFrameStart");
                themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
                handleProgress();
                // Removing the old post first keeps a single timer chain. A second chain would run
                // alongside the first and double the events per second.
                handlerTimer.removeCallbacks(runnableTimer);
                handlerTimer.postDelayed(runnableTimer, handlerTimerDelay);
            }
        });

        aliyunVodPlayer.setOnErrorListener(new IAliyunVodPlayer.OnErrorListener() {
            @Override
            public void onError(int arg0, int arg1, String msg) {
                Log.d(TAG, "onError");
                WritableMap event = Arguments.createMap();
                event.putString("message", "onError");
                // The two error codes are passed through unchanged as arg0 and arg1, next to the
                // player's message text.
                event.putInt("arg0", arg0);
                event.putInt("arg1", arg1);
                event.putString("msg", msg);
                themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
            }
        });

        aliyunVodPlayer.setOnCompletionListener(new IAliyunVodPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                Log.d(TAG, "onCompletion");
                WritableMap event = Arguments.createMap();
                event.putString("message", "onCompletion");
                themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
                // Completion and stop both end the scroll, send one last progress snapshot and
                // cancel the timer, so no ticks follow.
                mMarqueeView.stopScroll();
                handleProgress();
                handlerTimer.removeCallbacks(runnableTimer);
            }
        });

        aliyunVodPlayer.setOnSeekCompleteListener(new IAliyunVodPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                Log.d(TAG, "onSeekComplete");
                WritableMap event = Arguments.createMap();
                event.putString("message", "onSeekComplete");
                themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
                handleProgress();
            }
        });

        aliyunVodPlayer.setOnStoppedListner(new IAliyunVodPlayer.OnStoppedListener() {
            @Override
            public void onStopped() {
                Log.d(TAG, "onStopped");
                WritableMap event = Arguments.createMap();
                event.putString("message", "onStopped");
                themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
                mMarqueeView.stopScroll();
                handleProgress();
                handlerTimer.removeCallbacks(runnableTimer);
            }
        });

        aliyunVodPlayer.setOnChangeQualityListener(new IAliyunVodPlayer.OnChangeQualityListener() {
            @Override
            public void onChangeQualitySuccess(String finalQuality) {
                Log.d(TAG, "onChangeQualitySuccess");
                WritableMap event = Arguments.createMap();
                event.putString("message", "onChangeQualitySuccess");
                event.putString("finalQuality", finalQuality);
                themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
            }

            @Override
            public void onChangeQualityFail(int code, String msg) {
                Log.d(TAG, "onChangeQualityFail");
                WritableMap event = Arguments.createMap();
                event.putString("message", "onChangeQualityFail");
                event.putInt("code", code);
                event.putString("msg", msg);
                themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
            }
        });

        aliyunVodPlayer.setOnCircleStartListener(new IAliyunVodPlayer.OnCircleStartListener() {
            @Override
            public void onCircleStart() {
                Log.d(TAG, "onCircleStart");
                WritableMap event = Arguments.createMap();
                event.putString("message", "onCircleStart");
                themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
                // Each loop restart resets the timer the same way as first frame, so looping
                // playback keeps exactly one chain.
                handleProgress();
                handlerTimer.removeCallbacks(runnableTimer);
                handlerTimer.postDelayed(runnableTimer, handlerTimerDelay);
            }
        });

        // 播放缓存设置
        String cacheDir = themedReactContext.getExternalCacheDir().getAbsolutePath() + "/play";
        // The first argument false leaves play caching off, and the path built above under the
        // external cache directory is passed anyway.
        aliyunVodPlayer.setPlayingCache(false, cacheDir, 60, 2048L);
    }

    /**
     * Position, duration and state are read from the player at call time and sent with the stored
     * url and vid. The longs go through putDouble because WritableMap has no long setter, and a
     * double holds them exactly up to 2^53.
     */
    private void handleProgress() {
        long position = aliyunVodPlayer.getCurrentPosition();       // 当前播放进度
        long duration = aliyunVodPlayer.getDuration();              // 总时长
        String state = aliyunVodPlayer.getPlayerState().toString(); // 播放器状态
        Log.d(TAG, "handleProgress position:" + position + " duration:" + duration + " state:" + state);
        WritableMap event = Arguments.createMap();
        event.putString("message", "onProgress");
        event.putDouble("position", position);
        event.putDouble("duration", duration);
        event.putString("state", state);
        event.putString("url", url);
        event.putString("vid", vid);
        themedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
    }

    // vid和playAuth
    public void prepareByVid(String vid, String playAuth) {
        // vid is stored before preparing so that progress events carry it. prepareAsync returns at
        // once, and the outcome arrives later through onPrepared or onError.
        Log.d(TAG, "prepareByVid:" + vid);
        this.vid = vid;
        AliyunPlayAuth.AliyunPlayAuthBuilder playAuthBuilder = new AliyunPlayAuth.AliyunPlayAuthBuilder();
        playAuthBuilder.setVid(vid);
        playAuthBuilder.setPlayAuth(playAuth);
        AliyunPlayAuth aliyunPlayAuth = playAuthBuilder.build();
        aliyunVodPlayer.prepareAsync(aliyunPlayAuth);
    }

    // vid参数列表
    public void prepareByVid(String vid, String accessKeyId, String accessKeySecret, String securityToken) {
        Log.d(TAG, "prepareByVid:" + vid + " accessKeyId:" + accessKeyId);
        // vid is kept the same way as above, but here the source is the STS form, built from a key
        // pair and a security token.
        this.vid = vid;
        AliyunVidSts vidSts = new AliyunVidSts();
        vidSts.setVid(vid);
        vidSts.setAcId(accessKeyId);
        vidSts.setAkSceret(accessKeySecret);
        vidSts.setSecurityToken(securityToken);
        aliyunVodPlayer.prepareAsync(vidSts);
    }

    // 视频地址
    public void prepareByURL(String url) {
        Log.d(TAG, "prepareByURL:" + url);
        this.url = url;
        // The url is wrapped as a local source whatever its scheme, since nothing here checks it.
        AliyunLocalSource.AliyunLocalSourceBuilder localSourceBuilder = new AliyunLocalSource.AliyunLocalSourceBuilder();
        localSourceBuilder.setSource(url);
        AliyunLocalSource localSource = localSourceBuilder.build();
        aliyunVodPlayer.prepareAsync(localSource);
    }

    public void start() {
        Log.d(TAG, "start");
        // The marquee follows the play commands: start and replay begin the scroll, while stop and
        // pause end it.
        aliyunVodPlayer.start();
        mMarqueeView.startScroll();
    }

    public void stop() {
        Log.d(TAG, "stop");
        aliyunVodPlayer.stop();
        mMarqueeView.stopScroll();
    }

    public void pause() {
        Log.d(TAG, "pause");
        aliyunVodPlayer.pause();
        mMarqueeView.stopScroll();
    }

    public void replay() {
        Log.d(TAG, "replay");
        aliyunVodPlayer.replay();
        mMarqueeView.startScroll();
    }

    public void seekTo(int p) {
        Log.d(TAG, "seekTo:" + p);
        // p arrives already truncated from the manager's float. Progress is reported at once, and
        // onSeekComplete reports it again when the seek ends.
        aliyunVodPlayer.seekTo(p);
        handleProgress();
    }

    public void setCirclePlay(boolean b) {
        Log.d(TAG, "setCirclePlay");
        aliyunVodPlayer.setCirclePlay(b);
    }

    public void changeQuality(String quality) {
        Log.d(TAG, "changeQuality");
        aliyunVodPlayer.changeQuality(quality);
    }

    public void setPlaySpeed(float speed) {
        Log.d(TAG, "setPlaySpeed");
        aliyunVodPlayer.setPlaySpeed(speed);
    }

    public void setAutoPlay(boolean b) {
        Log.d(TAG, "setAutoPlay");
        aliyunVodPlayer.setAutoPlay(b);
    }

    public void setVolume(int volume) {
        Log.d(TAG, "setVolume");
        aliyunVodPlayer.setVolume(volume);
    }

    public void setMuteMode(boolean b) {
        Log.d(TAG, "setMuteMode");
        aliyunVodPlayer.setMuteMode(b);
    }

    public void setVideoScalingMode(int scalingMode) {
        Log.d(TAG, "setVideoScalingMode");
        // 0 selects scale-to-fit, and any other value, such as 1 or -1, selects fit with cropping.
        if (scalingMode == 0) {
            aliyunVodPlayer.setVideoScalingMode(IAliyunVodPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } else {
            aliyunVodPlayer.setVideoScalingMode(IAliyunVodPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
    }

    public void setReferer(String referer) {
        Log.d(TAG, "setReferer");
        aliyunVodPlayer.setReferer(referer);
    }

    public void setScrollText(String text) {
        // Text and margin go straight to the marquee. Starting the scroll is left to start and
        // replay.
        mMarqueeView.setText(text);
    }

    public void setScrollTextMarginTop(int px) {
        mMarqueeView.setMarginTop(px);
    }
}

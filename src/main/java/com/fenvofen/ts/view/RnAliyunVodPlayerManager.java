/*
 * Registers the player view with React Native as RnAliyunVodPlayer and maps each JS prop to one
 * call on the view. createViewInstance builds the view, which sets up its player at once; the drop
 * and after-update hooks are forwarded to the view after the base class runs. Commands such as
 * start, stop, pause and replay are number props whose value is ignored, so the command runs
 * whenever React delivers that prop.
 */
package com.fenvofen.ts.view;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RnAliyunVodPlayerManager extends ViewGroupManager<RnAliyunVodPlayer> {
    @Override
    protected RnAliyunVodPlayer createViewInstance(ThemedReactContext themedReactContext) {
        return new RnAliyunVodPlayer(themedReactContext);
    }

    @Override
    public void onDropViewInstance(RnAliyunVodPlayer rnAliyunVodPlayer) {
        // The base class runs first, then the view stops its timer and scroll and releases the
        // player.
        super.onDropViewInstance(rnAliyunVodPlayer);
        rnAliyunVodPlayer.onDropViewInstance();
    }

    @Override
    protected void onAfterUpdateTransaction(RnAliyunVodPlayer rnAliyunVodPlayer) {
        super.onAfterUpdateTransaction(rnAliyunVodPlayer);
        // This runs once after each batch of prop setters, and the view's hook is empty.
        rnAliyunVodPlayer.onAfterUpdateTransaction();
    }

    /**
     * Reads the STS form of the source: vid, accessKeyId, accessKeySecret and securityToken.
     * A null source, the prop removed, leaves the player as it is.
     */
    @ReactProp(name = "prepareByVid")
    public void prepareByVid(RnAliyunVodPlayer rnAliyunVodPlayer, ReadableMap source) {
        if (source == null) {
            return;
        }
        String vid = source.getString("vid");
        String accessKeyId = source.getString("accessKeyId");   // 获取播放地址的临时AccessKeyId
        String accessKeySecret = source.getString("accessKeySecret");  // 获取播放地址的临时AccessKeySecret
        String securityToken = source.getString("securityToken");    // 获取播放地址的临时token
        // The strings go to the STS overload of prepareByVid, and the view stores vid for its
        // progress events.
        rnAliyunVodPlayer.prepareByVid(vid, accessKeyId, accessKeySecret, securityToken);
    }

    @ReactProp(name = "prepareByURL")
    public void prepareByURL(RnAliyunVodPlayer rnAliyunVodPlayer, String url) {
        // A null url, the prop removed, leaves the player as it is.
        if (url == null) {
            return;
        }
        rnAliyunVodPlayer.prepareByURL(url);
    }

    @ReactProp(name = "start")
    public void start(RnAliyunVodPlayer rnAliyunVodPlayer, float value) {
        // The value is ignored. React sends a prop only when its value changes, so JS has to pass
        // a new number to issue start again; stop, pause and replay work the same way.
        rnAliyunVodPlayer.start();
    }

    @ReactProp(name = "stop")
    public void stop(RnAliyunVodPlayer rnAliyunVodPlayer, float value) {
        rnAliyunVodPlayer.stop();
    }

    @ReactProp(name = "pause")
    public void pause(RnAliyunVodPlayer rnAliyunVodPlayer, float value) {
        rnAliyunVodPlayer.pause();
    }

    @ReactProp(name = "replay")
    public void replay(RnAliyunVodPlayer rnAliyunVodPlayer, float value) {
        rnAliyunVodPlayer.replay();
    }

    @ReactProp(name = "seek")
    public void seekTo(RnAliyunVodPlayer rnAliyunVodPlayer, float p) {
        // The cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
        rnAliyunVodPlayer.seekTo((int) p);
    }

    @ReactProp(name = "circlePlay")
    public void setCirclePlay(RnAliyunVodPlayer rnAliyunVodPlayer, boolean b) {
        rnAliyunVodPlayer.setCirclePlay(b);
    }

    @ReactProp(name = "quality")
    public void changeQuality(RnAliyunVodPlayer rnAliyunVodPlayer, String quality) {
        rnAliyunVodPlayer.changeQuality(quality);
    }

    @ReactProp(name = "speed")
    public void setPlaySpeed(RnAliyunVodPlayer rnAliyunVodPlayer, float speed) {
        // The speed is passed through as a float with no range check here.
        rnAliyunVodPlayer.setPlaySpeed(speed);
    }

    @ReactProp(name = "autoPlay")
    public void setAutoPlay(RnAliyunVodPlayer rnAliyunVodPlayer, boolean b) {
        rnAliyunVodPlayer.setAutoPlay(b);
    }

    @ReactProp(name = "volume")
    public void setVolume(RnAliyunVodPlayer rnAliyunVodPlayer, float volume) {
        // Volume is truncated like seek, so 49.9 sends 49.
        rnAliyunVodPlayer.setVolume((int) volume);
    }

    @ReactProp(name = "mute")
    public void setMuteMode(RnAliyunVodPlayer rnAliyunVodPlayer, boolean b) {
        rnAliyunVodPlayer.setMuteMode(b);
    }

    @ReactProp(name = "scalingMode")
    public void setVideoScalingMode(RnAliyunVodPlayer rnAliyunVodPlayer, float scalingMode) {
        // Truncation picks the mode: 0.7 becomes 0 and selects scale-to-fit, while 1.2 becomes 1
        // and selects cropping.
        rnAliyunVodPlayer.setVideoScalingMode((int) scalingMode);
    }

    @ReactProp(name = "referer")
    public void setReferer(RnAliyunVodPlayer rnAliyunVodPlayer, String referer) {
        rnAliyunVodPlayer.setReferer(referer);
    }

    @ReactProp(name = "scrollText")
    public void setScrollText(RnAliyunVodPlayer rnAliyunVodPlayer, String text) {
        rnAliyunVodPlayer.setScrollText(text);
    }

    @ReactProp(name = "scrollTextMarginTop")
    public void setScrollTextMarginTop(RnAliyunVodPlayer rnAliyunVodPlayer, int px) {
        // The int is handed on unchanged to the marquee's top margin.
        rnAliyunVodPlayer.setScrollTextMarginTop(px);
    }

    @Override
    public String getName() {
        // JS looks up the native component by this name, so it must match the name used on the JS
        // side.
        return "RnAliyunVodPlayer";
    }
}

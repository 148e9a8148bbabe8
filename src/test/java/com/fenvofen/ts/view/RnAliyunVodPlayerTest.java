/*
 * Mounts RnAliyunVodPlayer through Host and drives it only with props, while Robolectric's
 * ShadowMediaPlayer plays the given URL as 3000 ms of media that is ready 100 ms after
 * prepareAsync. Time advances only through idleFor on the main looper, so every event count and
 * position below is exact. All player events are read back from the bridge's "topChange" events
 * and told apart by their "message".
 */
package com.fenvofen.ts.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer.VideoScalingMode;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;
import com.fenvofen.ts.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RnAliyunVodPlayerTest {
    private static final String URL = "http://127.0.0.1/a.mp4";
    private final Host host = new Host();
    private ShadowMediaPlayer media;

    @Before
    public void addMedia() {
        // 3 s long, prepared 100 ms after prepareAsync
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3000, 100));
        // Keeps the shadow of the most recently created MediaPlayer, which the volume and release
        // checks read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
    }

    private static void idle(long ms) {
        // idleFor moves the looper's fake clock forward and runs the tasks that fall due, so 1000
        // ms here equals one progress tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ReadableMap event : host.bridge.events("topChange")) {
            messages.add(event.getString("message"));
        }
        return messages;
    }

    /**
     * Fails with IndexOutOfBoundsException if no topChange event has been sent yet.
     */
    private ReadableMap last() {
        List<ReadableMap> events = host.bridge.events("topChange");
        return events.get(events.size() - 1);
    }

    private void assertProgress(int position, String state) {
        ReadableMap p = last();
        assertEquals("onProgress", p.getString("message"));
        assertEquals(position, p.getDouble("position"), 0);
        assertEquals(3000, p.getDouble("duration"), 0);
        assertEquals(state, p.getString("state"));
        assertEquals(URL, p.getString("url"));
        // A URL source reports an empty vid.
        assertEquals("", p.getString("vid"));
    }

    @Test
    public void startPlaysAndReportsProgressEachSecond() {
        RnAliyunVodPlayer view = host.mount("RnAliyunVodPlayer", "prepareByURL", URL);
        idle(100);
        // After the 100 ms prepare there is onPrepared and then one progress report at position 0.
        assertEquals(Arrays.asList("onPrepared", "onProgress"), messages());
        assertProgress(0, "Prepared");
        host.update(view, "start", 1);
        idle(2000);
        // Starting at 0 and running for 2000 ms gives progress reports at 0, 1000 and 2000, which
        // makes three onProgress after onFirstFrameStart.
        assertEquals(Arrays.asList("onPrepared", "onProgress", "onFirstFrameStart", "onProgress", "onProgress",
                "onProgress"), messages());
        assertProgress(2000, "Started");
    }

    @Test
    public void pauseHoldsThePositionAndSeekMovesIt() {
        // start comes before the source in the props and must still take effect once the player is
        // prepared.
        RnAliyunVodPlayer view = host.mount("RnAliyunVodPlayer", "start", 1, "prepareByURL", URL);
        idle(1100);
        host.update(view, "pause", 1);
        idle(1000);
        // 1100 ms is 100 ms of prepare plus 1000 ms of play; the next 1000 ms while paused do not
        // move the position.
        assertProgress(1000, "Paused");
        host.update(view, "seek", 2500);
        idle(10);
        // The seek is reported just before the progress event at 2500, and the player stays
        // Paused.
        assertEquals("onSeekComplete", messages().get(messages().size() - 2));
        assertProgress(2500, "Paused");
    }

    @Test
    public void completionThenReplayThenStop() {
        RnAliyunVodPlayer view = host.mount("RnAliyunVodPlayer", "start", 1, "prepareByURL", URL);
        // 3200 ms covers the 100 ms prepare plus all 3000 ms of media, and the position stops at
        // the duration.
        idle(3200);
        assertTrue(messages().contains("onCompletion"));
        assertProgress(3000, "Completed");
        host.update(view, "replay", 1);
        idle(1100);
        // Replay counts as a second first frame and playback starts again from 0.
        assertEquals(2, Collections.frequency(messages(), "onFirstFrameStart"));
        assertProgress(1000, "Started");
        host.update(view, "stop", 1);
        // stop reports onStopped and then a final Stopped progress event, with no idling needed in
        // between.
        assertEquals("onStopped", messages().get(messages().size() - 2));
        assertEquals("Stopped", last().getString("state"));
    }

    @Test
    public void autoPlayAndCirclePlayWorkBeforeOrAfterTheSource() {
        // One view gets autoPlay and circlePlay before its source and the other after; both must
        // loop the same way.
        RnAliyunVodPlayer before = host.mount("RnAliyunVodPlayer", "autoPlay", true, "circlePlay", true);
        host.update(before, "prepareByURL", URL);
        RnAliyunVodPlayer after = host.mount("RnAliyunVodPlayer", "prepareByURL", URL);
        host.update(after, "autoPlay", true, "circlePlay", true);
        idle(4200);
        List<String> messages = messages();
        assertEquals(2, Collections.frequency(messages, "onFirstFrameStart"));
        assertEquals(2, Collections.frequency(messages, "onCircleStart"));
        // Each view loops at 3100 ms (100 ms prepare plus 3000 ms of play) with onCircleStart
        // instead of onCompletion; the last report, at 4100 ms, is at 1000.
        assertEquals(0, Collections.frequency(messages, "onCompletion"));
        // restarted from 0 at 3.1 s
        assertEquals(1000, last().getDouble("position"), 0);
    }

    @Test
    public void removingASourcePropKeepsThePlayerGoing() {
        RnAliyunVodPlayer view = host.mount("RnAliyunVodPlayer", "start", 1, "prepareByURL", URL);
        idle(1100);
        host.update(view, "prepareByVid", null);
        // Null source props must neither reset nor error the player: 1000 ms before plus 1000 ms
        // after gives 2000, still Started.
        host.update(view, "prepareByURL", null);
        idle(1000);
        assertEquals(0, Collections.frequency(messages(), "onError"));
        assertProgress(2000, "Started");
    }

    @Test
    public void propsReachThePlayer() throws Exception {
        RnAliyunVodPlayer view = host.mount("RnAliyunVodPlayer", "prepareByURL", URL, "volume", 50,
                "speed", 1.5, "scalingMode", 1, "referer", "http://127.0.0.1/page");
        // aliyunVodPlayer is a private field of the view, read by reflection to check the settings
        // that reached it.
        Field field = RnAliyunVodPlayer.class.getDeclaredField("aliyunVodPlayer");
        field.setAccessible(true);
        AliyunVodPlayer player = (AliyunVodPlayer) field.get(view);
        // The volume prop of 50 reaches the media player as 0.5, and mute later brings it to 0.
        assertEquals(0.5f, media.getLeftVolume(), 0);
        assertEquals(1.5f, player.getPlaySpeed(), 0);
        // scalingMode 1 maps to the cropping fit and 0 maps to the plain fit.
        assertEquals(VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, player.getVideoScalingMode());
        assertEquals("http://127.0.0.1/page", player.getReferer());
        host.update(view, "mute", true, "scalingMode", 0);
        assertEquals(0f, media.getLeftVolume(), 0);
        assertEquals(VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT, player.getVideoScalingMode());
    }

    @Test
    public void aLocalSourceHasNoOtherQuality() {
        host.mount("RnAliyunVodPlayer", "quality", "HD", "prepareByURL", URL);
        // The quality failure is reported during the mount itself, without any idling.
        assertTrue(messages().contains("onChangeQualityFail"));
    }

    @Test
    public void anUnplayableSourceSendsOnError() {
        String bad = "http://127.0.0.1/missing.mp4";
        // The shadow throws for this source, so the view must send onError with
        // MEDIA_ERROR_UNKNOWN and the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("not found"));
        host.mount("RnAliyunVodPlayer", "prepareByURL", bad);
        idle(10);
        assertEquals("onError", last().getString("message"));
        assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, last().getInt("arg0"));
        assertEquals("not found", last().getString("msg"));
    }

    @Test
    public void scrollTextRunsOverTheVideoUntilTheViewIsDropped() {
        RnAliyunVodPlayer view = host.mount("RnAliyunVodPlayer", "prepareByURL", URL, "start", 1,
                "scrollText", "Hello marquee", "scrollTextMarginTop", 40);
        // The marquee is the view's second child.
        MarqueeView marquee = (MarqueeView) view.getChildAt(1);
        assertEquals("Hello marquee", marquee.getText());
        assertEquals(40, marquee.getMarginTop());
        idle(500);
        int x = marquee.getScrollX();
        assertTrue(x > 0);
        for (ViewManager manager : host.managers) {
            if (manager.getName().equals("RnAliyunVodPlayer")) {
                // onDropViewInstance is what the manager gets when React unmounts the view.
                manager.onDropViewInstance(view);
            }
        }
        assertEquals("Stopped", last().getString("state"));
        // Dropping the view must stop it and release the media player, whose shadow then reports
        // END.
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
        int events = messages().size();
        idle(2000);
        assertEquals(events, messages().size());
        // Two more seconds bring no new events and no further marquee scrolling.
        assertEquals(x, marquee.getScrollX());
    }
}

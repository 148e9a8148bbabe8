/*
 * Exercises CommonModule's VOD calls and the player view manager through Host against a VodService
 * that serves files from a temporary folder. Before each test the service starts and system
 * properties point AliyunUtil at it. After each test every vid that was used is stopped, the
 * properties are cleared and the service is closed. media() lays out one file per quality and
 * format under the vid's folder. download() and await() poll Host.idleUntil over the
 * "onAliyunDownload" events, filtered by vid, until an event of the wanted name arrives.
 */
package com.fenvofen.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import stubs.vod.VodService;

@RunWith(RobolectricTestRunner.class)
public class AliyunVodTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    /**
     * Every vid passed to media is recorded here, so stopService can stop any download still
     * running before the next test.
     */
    private final Set<String> vids = new HashSet<>();
    private VodService service;

    @Before
    public void startService() throws Exception {
        service = new VodService(folder.getRoot(), "ak", "secret");
        // These are set before any call because AliyunUtil reads them on each request and they
        // take precedence over aliyun_vod.properties.
        System.setProperty("aliyun.vod.endpoint", service.endpoint());
        System.setProperty("aliyun.vod.accessKeyId", "ak");
        System.setProperty("aliyun.vod.accessKeySecret", "secret");
    }

    @After
    public void stopService() throws Exception {
        for (String vid : vids) {
            // Stopping each vid keeps a download that is still running from sending events into a
            // later test.
            host.module.stopDownloadAliyunVideo(vid, new Host.Result());
        }
        for (String name : new String[]{"endpoint", "accessKeyId", "accessKeySecret"}) {
            // Clearing these keeps other test classes run in the same JVM from talking to a closed
            // service.
            System.clearProperty("aliyun.vod." + name);
        }
        service.close();
    }

    private byte[] media(String vid, String name, int size) throws Exception {
        vids.add(vid);
        byte[] bytes = new byte[size];
        // Seeding with size makes the content repeatable for a given size. The returned bytes let
        // a test compare them with the downloaded file.
        new Random(size).nextBytes(bytes);
        new File(folder.getRoot(), vid).mkdirs();
        // The file lands at root/vid/name. For example, media("dl1", "OD.mp4", n) writes
        // dl1/OD.mp4, which the service lists as quality OD in format mp4.
        Files.write(new File(folder.getRoot(), vid + "/" + name).toPath(), bytes);
        return bytes;
    }

    private List<ReadableMap> events(String vid) {
        List<ReadableMap> found = new ArrayList<>();
        for (ReadableMap event : host.bridge.events("onAliyunDownload")) {
            // Events for every vid share one list, so only those whose "vid" matches are kept.
            if (vid.equals(event.getString("vid"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** Downloads vid with that secret, and gives its first event of that name once sent. */
    private ReadableMap download(String vid, String secret, String name) throws Exception {
        // Only the secret varies between calls, so a test can make the service's signature check
        // fail on purpose.
        host.module.downloadAliyunVideo(vid, "ak", secret, "token", null);
        return await(vid, name);
    }

    private ReadableMap await(String vid, String name) throws Exception {
        // A one-element array is used because the lambda cannot assign a local variable. It keeps
        // the first event with the wanted name.
        ReadableMap[] found = new ReadableMap[1];
        Host.idleUntil(() -> {
            for (ReadableMap event : events(vid)) {
                if (event.getString("event").equals(name)) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private List<String> downloading() throws Exception {
        Host.Result result = new Host.Result();
        host.module.getAliyunDownloadingVideos(result);
        ReadableArray array = (ReadableArray) result.first();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            // Entries read "vid status", for example "stop1 Start", so the tests can use contains
            // checks.
            found.add(array.getMap(i).getString("vid") + " " + array.getMap(i).getString("status"));
        }
        return found;
    }

    @Test
    public void getPlayAuthGivesTheOneIssuedForTheVid() throws Exception {
        media("auth1", "OD.mp4", 10);
        Host.Result result = new Host.Result();
        host.module.getPlayAuth("auth1", result);
        // The service maps each PlayAuth it issued back to its vid, which proves this one was
        // issued for auth1.
        assertEquals("auth1", service.playAuths.get((String) result.first()));

        Host.Result missing = new Host.Result();
        host.module.getPlayAuth("missing", missing);
        // An unknown vid is refused, and the callback receives null.
        assertNull(missing.first());
    }

    @Test
    public void downloadAliyunVideoDownloadsTheOdEntry() throws Exception {
        media("dl1", "FD.mp4", 1000);
        byte[] od = media("dl1", "OD.mp4", 100000);
        ReadableMap done = download("dl1", "secret", "onCompletion");

        List<String> names = new ArrayList<>();
        for (ReadableMap event : events("dl1")) {
            names.add(event.getString("event"));
        }
        // The replaceAll collapses any run of onProgress events into one, because their number
        // depends on timing. For example, "onPrepared,onStart,onProgress,onProgress,onCompletion"
        // becomes the expected string.
        assertEquals("onPrepared,onStart,onProgress,onCompletion",
                String.join(",", names).replaceAll("(,onProgress)+", ",onProgress"));
        ReadableMap prepared = events("dl1").get(0);
        // Both FD and OD are offered in the list, but OD is the one downloaded.
        assertEquals(2, prepared.getArray("list").size());
        assertEquals("OD", prepared.getString("quality"));
        assertEquals("Complete", done.getString("status"));
        String dir = host.bridge.context.getExternalFilesDir(null) + "/download/";
        assertTrue(done.getString("savePath").startsWith(dir));
        assertArrayEquals(od, Files.readAllBytes(new File(done.getString("savePath")).toPath()));
    }

    @Test
    public void withoutOdTheFirstNonM3u8EntryElseTheFirstIsChosen() throws Exception {
        media("sel1", "HD.m3u8", 10);
        media("sel1", "LD.mp4", 10);
        media("sel1", "SD.mp4", 10);
        media("sel2", "HD.m3u8", 10);
        media("sel2", "LD.m3u8", 10);
        ReadableMap first = download("sel1", "secret", "onPrepared");
        // sel1 has no OD entry, so the first non-m3u8 entry, LD mp4, is chosen. sel2 has only m3u8
        // entries, so its first entry, HD, is chosen.
        assertEquals("LD mp4", first.getString("quality") + " " + first.getString("format"));
        ReadableMap second = download("sel2", "secret", "onPrepared");
        assertEquals("HD m3u8", second.getString("quality") + " " + second.getString("format"));
    }

    @Test
    public void aRefusedDownloadIsAnError() throws Exception {
        media("bad1", "OD.mp4", 10);
        ReadableMap error = download("bad1", "wrong", "onError");
        assertTrue(error.getString("s").startsWith("SignatureDoesNotMatch"));
        // Exactly one event means the refusal comes before any onPrepared.
        assertEquals(1, events("bad1").size());
    }

    @Test
    public void stopDownloadAliyunVideoStopsAndUnlistsIt() throws Exception {
        media("stop1", "OD.mp4", 100000);
        // The test relies on the 100000-byte download still being in progress when it is listed
        // and stopped.
        service.throttle = 1000;
        download("stop1", "secret", "onProgress");
        assertTrue(downloading().contains("stop1 Start"));

        Host.Result stopped = new Host.Result();
        host.module.stopDownloadAliyunVideo("stop1", stopped);
        // The stop result is awaited before the onStop event and the list are checked.
        stopped.await();
        assertEquals("Stop", await("stop1", "onStop").getString("status"));
        assertFalse(downloading().toString().contains("stop1"));
    }

    @Test
    public void getAliyunDownloadingVideosDropsCompleteEntriesWhoseFileIsGone() throws Exception {
        media("list1", "OD.mp4", 10);
        byte[] bytes = media("list2", "OD.mp4", 10);
        download("list1", "secret", "onCompletion");
        File file = new File(download("list2", "secret", "onCompletion").getString("savePath"));
        assertTrue(downloading().contains("list2 Complete"));

        // Once the saved file is gone, listing drops the entry. Writing the same bytes back does
        // not restore it, so the removal is permanent.
        assertTrue(file.delete());
        List<String> listed = downloading();
        assertTrue(listed.contains("list1 Complete"));
        assertFalse(listed.toString().contains("list2"));
        Files.write(file.toPath(), bytes);
        assertFalse(downloading().toString().contains("list2"));
    }

    @Test
    public void prepareByVidPlaysTheMediaThatTheServiceGives() throws Exception {
        media("play1", "OD.mp4", 10);
        // The 3000 ms duration lets the progress event report duration 3000.0 for the URL the
        // service gives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + service.endpoint() + "/media/play1/OD.mp4"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        host.mount("RnAliyunVodPlayer", "autoPlay", true, "prepareByVid", JavaOnlyMap.of("vid", "play1",
                "accessKeyId", "ak", "accessKeySecret", "secret", "securityToken", "token"));
        Host.idleUntil(() -> host.bridge.events("topChange").toString().contains("onFirstFrameStart"));
        // Index 1 is taken as the onProgress event that follows the first topChange event.
        ReadableMap progress = host.bridge.events("topChange").get(1);
        assertEquals("onProgress play1 3000.0", progress.getString("message") + " " + progress.getString("vid")
                + " " + progress.getDouble("duration"));

        // Remounting with a wrong secret must surface the service's SignatureDoesNotMatch in a
        // topChange event.
        host.mount("RnAliyunVodPlayer", "prepareByVid", JavaOnlyMap.of("vid", "play1",
                "accessKeyId", "ak", "accessKeySecret", "wrong", "securityToken", "token"));
        Host.idleUntil(() -> host.bridge.events("topChange").toString().contains("SignatureDoesNotMatch"));
    }
}

/*
 * Exercises CommonModule's QR code creation, share image, barcode decoding and media-store saving
 * through Host, each call awaited on a Host.Result. MockWebServer serves the images and video that
 * are fetched by URL, and saved files are looked for in DCIM/Camera. Results are maps whose "code"
 * is 0 on success; the negative codes -1 to -4 distinguish the failure cases checked below.
 */
package com.fenvofen.ts.NativeModule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.facebook.react.bridge.ReadableMap;
import com.fenvofen.ts.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class QRCodeAndMediaStoreTest {
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh host, server and bridge
     * event log.
     */
    private final Host host = new Host();
    private final MockWebServer server = new MockWebServer();
    /**
     * The public DCIM/Camera folder, where both save methods are expected to write; tests create
     * it before saving.
     */
    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String png(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("img", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private ReadableMap decode(String path) throws Exception {
        Host.Result result = new Host.Result();
        host.module.decodeBarcode(path, result);
        return (ReadableMap) result.first();
    }

    private String createQRCode(String content, String logo) throws Exception {
        Host.Result result = new Host.Result();
        // Every code made here is requested at 300 by 300 pixels.
        host.module.createQRCode(content, 300, 300, logo, result);
        return (String) result.first();
    }

    @Test
    public void createQRCodeWithALogoFromAFileOrAUrlDecodesBack() throws Exception {
        // A zeroed int array makes a 200 by 200 fully transparent ARGB logo, which must not stop
        // the code from decoding.
        String logo = png(Bitmap.createBitmap(new int[200 * 200], 200, 200, Bitmap.Config.ARGB_8888));
        // Mixing non-ASCII text with a URL checks that the content survives encode and decode
        // unchanged.
        String path = createQRCode("会员 https://example.com/u/42", logo);
        assertEquals("会员 https://example.com/u/42", decode(path).getString("data"));
        // The saved image keeps the requested 300 px width.
        assertEquals(300, BitmapFactory.decodeFile(path).getWidth());

        // The logo's bytes are served once so the logo can also be given as a URL; the request
        // count of 1 shows it was fetched exactly once.
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File(logo).toPath()))));
        assertEquals("abc", decode(createQRCode("abc", server.url("/logo.png").toString())).getString("data"));
        assertEquals(1, server.getRequestCount());
        // Empty content yields an empty string instead of a file path.
        assertEquals("", createQRCode("", null));
    }

    @Test
    public void createShareImageDrawsTheCodeAndTextsOnTheBackground() throws Exception {
        Host.Result result = new Host.Result();
        host.module.createShareImage("share-content", "nick", "ID 123", null, result);
        String path = (String) result.first();
        Bitmap share = BitmapFactory.decodeFile(path);
        // The share image is 1080 by 1920 and must still hold a decodable code of its content.
        assertEquals(1080, share.getWidth());
        assertEquals(1920, share.getHeight());
        assertEquals("share-content", decode(path).getString("data"));
        boolean white = false;
        // Scans x from 0 to 399 on row 1735 for any pixel whose red channel is above 200, which is
        // where the white nickname is expected.
        for (int x = 0; x < 400; x++) {
            white |= Color.red(share.getPixel(x, 1735)) > 200;
        }
        assertTrue("nickname drawn in white", white);
    }

    @Test
    public void decodeBarcodeReadsPathsAndUrlsAndReportsEachFailure() throws Exception {
        String path = createQRCode("plain", null);
        assertEquals(0, decode(path).getInt("code"));
        assertEquals("plain", decode("file://" + path).getString("data"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File(path).toPath()))));
        // The .jpg name serves PNG bytes, so decoding must go by content, not by suffix.
        assertEquals("plain", decode(server.url("/qr.jpg").toString()).getString("data"));

        // -1 for an empty path, -2 for an image with no code in it, -3 for a URL that cannot be
        // fetched, -4 for a file that is not an image.
        assertEquals(-1, decode("").getInt("code"));
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertEquals(-2, decode(png(blank)).getInt("code"));
        String closed = server.url("/gone.jpg").toString();
        // The URL is taken before shutdown, so it points at a port that no longer accepts
        // connections.
        server.shutdown();
        assertEquals(-3, decode(closed).getInt("code"));
        File text = File.createTempFile("not", ".jpg");
        Files.write(text.toPath(), "not an image".getBytes());
        assertEquals(-4, decode(text.getPath()).getInt("code"));
    }

    @Test
    public void saveHttpVideoToMediaStoreDownloadsWithProgressAndScansTheFile() throws Exception {
        camera.mkdirs();
        byte[] video = new byte[200 * 1024];
        // One nonzero byte in 200 KiB of zeros, so a dropped or shifted chunk would fail the byte
        // comparison.
        video[12345] = 7;
        server.enqueue(new MockResponse().setBody(new Buffer().write(video)));
        Host.Result result = new Host.Result();
        host.module.saveHttpVideoToMediaStore(server.url("/v.mp4").toString(), "v.mp4", 1, result);
        ReadableMap answer = (ReadableMap) result.first();
        assertEquals(0, answer.getInt("code"));
        File saved = new File(camera, "v.mp4");
        assertEquals(saved.getPath(), answer.getString("location"));
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        List<ReadableMap> progress = host.bridge.events("onSaveHttpVideoProgress");
        ReadableMap last = progress.get(progress.size() - 1);
        // There must be several progress events, with only the last one marked done.
        assertTrue(progress.size() > 1 && last.getBoolean("done") && !progress.get(0).getBoolean("done"));
        // Both byteRead totals and content length must equal 204800, the video's size.
        assertEquals(video.length, last.getDouble("bytesRead"), 0);
        assertEquals(video.length, last.getDouble("contentLength"), 0);

        result = new Host.Result();
        // A name that climbs out of the folder is refused with -1 before any request: the request
        // count stays at 1.
        host.module.saveHttpVideoToMediaStore(server.url("/v.mp4").toString(), "../escape.mp4", 1, result);
        assertEquals(-1, ((ReadableMap) result.first()).getInt("code"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void saveLocalImageToMediaStoreCopiesUnderATimeStampName() throws Exception {
        camera.mkdirs();
        String image = png(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        Host.Result result = new Host.Result();
        host.module.saveLocalImageToMediaStore(image, result);
        assertEquals(0, ((ReadableMap) result.first()).getInt("code"));
        File[] copies = camera.listFiles();
        assertEquals(1, copies.length);
        // Thirteen digits is the length of a millisecond epoch time stamp; the .png suffix comes
        // from the source file.
        assertTrue(copies[0].getName().matches("\\d{13}\\.png"));
        assertArrayEquals(Files.readAllBytes(new File(image).toPath()), Files.readAllBytes(copies[0].toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copies[0].getPath()));

        result = new Host.Result();
        // A source file that does not exist gives -1.
        host.module.saveLocalImageToMediaStore(image + ".missing", result);
        assertEquals(-1, ((ReadableMap) result.first()).getInt("code"));
    }
}

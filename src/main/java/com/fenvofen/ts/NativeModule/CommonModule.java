/*
 * Exposes native helpers to React Native JavaScript under the name returned by getName. They cover
 * file checks and deletion, media scanning and saving, barcode decoding and QR image generation,
 * launching apps, window flags, and a video download manager. The slow bridge methods (disk,
 * network, decoding) run inside an AsyncTask and answer through the JS Callback directly from
 * doInBackground; getPlayAuth is the one task that answers from onPostExecute instead. The
 * constructor configures the shared download manager once and registers a listener that forwards
 * every download event to JS on the single "onAliyunDownload" device event. Credentials flow from
 * downloadAliyunVideo into the volatile mVidSts field, which the manager's refresh callback reads
 * back. ProgressResponseBody wraps an HTTP body so that saveHttpVideoToMediaStore can emit
 * throttled progress and smoothed speed events while the body is being read.
 */
package com.fenvofen.ts.NativeModule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.aliyun.vodplayer.downloader.AliyunDownloadConfig;
import com.aliyun.vodplayer.downloader.AliyunDownloadInfoListener;
import com.aliyun.vodplayer.downloader.AliyunDownloadManager;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.downloader.AliyunRefreshPlayAuthCallback;
import com.aliyun.vodplayer.downloader.AliyunRefreshStsCallback;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.open.utils.ThreadManager;
import com.fenvofen.ts.view.AliyunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class CommonModule extends ReactContextBaseJavaModule {
    public final static String TAG = "CommonModule";
    /**
     * Returned by getName, so JavaScript looks the module up under this string; renaming it
     * changes the name every JS caller must use.
     */
    public final static String REACTCLASSNAME = "CommonModule";
    /**
     * Kept as a field so anonymous tasks and callbacks can reach the content resolver, assets,
     * cache dirs, JS event emitter and download manager.
     */
    private ReactApplicationContext mContext;
    /**
     * Credentials from the latest downloadAliyunVideo call. It is written on an AsyncTask thread
     * and read by the manager's STS refresh callback on another thread, and volatile makes the
     * latest write visible there.
     */
    volatile AliyunVidSts mVidSts;
    /**
     * Returned as-is by the play-auth refresh callback registered in initAliyunDownload; the field
     * starts out null.
     */
    AliyunPlayAuth mPlayAuth;

    /**
     * Configures the download manager at construction time, so its listener and refresh callbacks
     * are in place before any JS call can prepare or start a download.
     */
    public CommonModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        initAliyunDownload(reactContext);
    }

    @ReactMethod
    void exitApp() {
        // Posted to the main-thread handler so finish() runs on the UI thread; System.exit(0) then
        // ends the whole process whether or not an activity was open.
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                //finish 页面
                if (mContext.getCurrentActivity() != null) {
                    mContext.getCurrentActivity().finish();
                }
                System.exit(0);
            }
        });
    }

    @ReactMethod
    public void startActivityByClassname(String classname, Callback callback) {
        try {
            // Resolves the class by its fully qualified name through reflection and starts it from
            // the current activity. With no current activity nothing happens. Any failure, such as
            // ClassNotFoundException for a misspelled name, is rethrown to JS as
            // JSApplicationIllegalArgumentException carrying the cause's message.
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                Class nextActivityClass = Class.forName(classname);
                Intent intent = new Intent(currentActivity, nextActivityClass);
                currentActivity.startActivity(intent);
            }
        } catch (Exception e) {
            throw new JSApplicationIllegalArgumentException("无法打开activity页面: " + e.getMessage());
        }
    }

    @ReactMethod
    public void scanLocalAudios(final Callback callback) {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The array is filled and the callback invoked inside doInBackground, so JS is
                // answered from the worker thread; a null cursor yields an empty array.
                WritableArray array = Arguments.createArray();
                // A null projection, selection and sort order return every column of every row
                // under the external audio content URI, in the provider's default order.
                Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Each row becomes a map with the keys name, singer and path. The path
                        // comes from the DATA column, which holds a file system path rather than a
                        // content URI.
                        WritableMap map = Arguments.createMap();

                        // 歌曲名
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        // 作者
                        String singer = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        // 歌曲路径
                        String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                        map.putString("name", title);
                        map.putString("singer", singer);
                        map.putString("path", url);
                        array.pushMap(map);
                    }
                    cursor.close();
                }
                callback.invoke(array);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
            }
        }.execute();
    }

    /**
     * 检查是否有录制视频的权限
     *
     * @param callback 回调: PERMISSION_GRANTED (0) when camera, microphone and storage are all
     *                 granted, or below Android 6; else PERMISSION_DENIED (-1)
     */
    @ReactMethod
    public void hasVideoRecordPermissions(Callback callback) {
        // Runtime permissions exist only from Android 6 (API 23); below that, permissions are
        // granted at install time, so the method reports granted without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 系统版本大于等于6
            List<String> deniedPermissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // Any single missing permission, for example only READ_EXTERNAL_STORAGE denied, yields
            // PERMISSION_DENIED (-1); the list of denied names itself is never sent to JS.
            if (deniedPermissions.size() != 0) {
                callback.invoke(PackageManager.PERMISSION_DENIED);
            } else {
                callback.invoke(PackageManager.PERMISSION_GRANTED);
            }
        } else {
            // 系统版本小于6
            callback.invoke(PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * 删除文件
     *
     * @param filePath 文件路径
     * @param callback 回调
     */
    @ReactMethod
    public void deleteFile(final String filePath, final Callback callback) {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Reports true whenever nothing throws, including when the file did not exist
                    // or File.delete returned false. False is sent only when something throws,
                    // such as a null path making the File constructor throw NullPointerException.
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (callback != null) {
                        callback.invoke(true);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.invoke(false);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
            }
        }.execute();
    }

    /**
     * 文件是否存在
     *
     * @param filePaths 文件路径
     * @param callback 回调
     */
    @ReactMethod
    public void fileExist(final ReadableArray filePaths, final Callback callback) {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The result array runs parallel to filePaths: entry i is the existence flag for
                // path i.
                WritableArray array = Arguments.createArray();
                Log.d("fileExist", "---begein---");
                for (int i = 0; i < filePaths.size(); i++) {
                    // Defaults to false, so an entry whose lookup throws (for example a non-string
                    // element) still fills its slot and keeps the indexes aligned with the input.
                    boolean exist = false;
                    try {
                        Log.d("fileExist", "---" + filePaths.getString(i) + " begein---");
                        File file = new File(filePaths.getString(i));
                        exist = file.exists();
                        Log.d("fileExist", "---" + filePaths.getString(i) + " end---");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("fileExist", "---" + e.getMessage() + "---");
                    }
                    array.pushBoolean(exist);
                }
                callback.invoke(array);
                Log.d("fileExist", "---end---");
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
            }
        }.execute();
    }

    /**
     *
     * 获取应用的版本号和版本名
     *
     * @param callback 回调
     */
    @ReactMethod
    public void getVersion(final Callback callback) {
        // Answers synchronously on the bridge thread. The map holds code 0 plus versionCode and
        // versionName, or code -1 with no version fields when the package lookup fails.
        WritableMap data = Arguments.createMap();
        PackageManager manager;
        PackageInfo info;
        try {
            manager = mContext.getApplicationContext().getPackageManager();
            info = manager.getPackageInfo(mContext.getApplicationContext().getPackageName(), 0);
            data.putInt("code", 0);
            data.putInt("versionCode", info.versionCode);
            data.putString("versionName", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            data.putInt("code", -1);
        }
        callback.invoke(data);
    }

    /**
     * 识别二维码
     *
     * @param path     图片地址
     *                 -1 路径为空
     *                 -2 没有二维码
     *                 -3 下载图片失败
     *                 -4 解码失败
     * @param callback 回调
     */
    @ReactMethod
    public void decodeBarcode(final String path, final Callback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Each return path invokes the callback once with a map: code 0 and the decoded
                // text under "data", or one of the negative codes listed in the doc comment.
                WritableMap data = Arguments.createMap();
                if (TextUtils.isEmpty(path)) {
                    data.putInt("code", -1);
                    callback.invoke(data);
                    return null;
                }
                com.google.zxing.Result result = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 1 decodes at full resolution, so no pixels are dropped before
                // barcode detection.
                options.inSampleSize = 1;
                Bitmap image = null;
                if (path.indexOf("file://") == 0) {
                    image = BitmapFactory.decodeFile(path.replace("file://", ""), options);
                } else if (path.indexOf("http") == 0) {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .get()
                            .url(path)
                            .build();
                    try {
                        Response response = client.newCall(request).execute();
                        Log.d(TAG, "decodeBarcode: download image success.");
                        // The whole response body is buffered into memory and decoded. A network
                        // failure surfaces as IOException and maps to -3; any other exception
                        // thrown while downloading or decoding maps to -4.
                        byte[] imageBytes = response.body().bytes();
                        image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                    } catch (IOException e) {
                        Log.d(TAG, "decodeBarcode: download image failed.");
                        data.putInt("code", -3);
                        callback.invoke(data);
                        return null;
                    } catch (Exception e) {
                        Log.d(TAG, "decodeBarcode: decode image failed.");
                        data.putInt("code", -4);
                        callback.invoke(data);
                        return null;
                    }
                } else {
                    image = BitmapFactory.decodeFile(path, options);
                }
                // decodeFile and decodeByteArray return null when the bytes are not a decodable
                // image, which is reported as -4, the same code used for a decode exception.
                if (image == null) {
                    data.putInt("code", -4);
                    callback.invoke(data);
                    return null;
                }

                // Uses the luminance-only path with MultiFormatReader, so any format that reader
                // supports is accepted, not just QR. The text then passes through recode before it
                // reaches JS.
                result = decodeBarcodeYUV(image);
                image.recycle();
                if (result == null) {
                    data.putInt("code", -2);
                } else {
                    data.putInt("code", 0);
                    data.putString("data", recode(result.getText()));
                }
                callback.invoke(data);
                return null;
            }
        }.execute();
    }

    /**
     * When every character of the text fits in ISO-8859-1, its ISO-8859-1 bytes are decoded again
     * as GB2312; text with any character outside ISO-8859-1 comes back unchanged. Pure ASCII such
     * as "abc" is returned the same, since both charsets map those bytes alike. Null in gives null
     * out.
     */
    private static String recode(String str) {
        if (str == null) {
            return str;
        }
        String recoded = "";
        try {
            boolean ISO = Charset.forName("ISO-8859-1").newEncoder()
                    .canEncode(str);
            if (ISO) {
                recoded = new String(str.getBytes("ISO-8859-1"), "GB2312");
                Log.i("1234      ISO8859-1", recoded);
            } else {
                recoded = str;
                Log.i("1234      stringExtra", str);
            }
            str = recoded;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str = recoded;
        }
        return str;
    }

    /**
     * Decodes QR codes only, from the bitmap's ARGB pixels; TRY_HARDER asks the reader to spend
     * more effort searching. Not-found, checksum and format failures all return null. The bitmap
     * is recycled before returning, so callers must not read or draw it afterwards.
     */
    public static com.google.zxing.Result decodeBarcodeRGB(Bitmap bitmap) {
        com.google.zxing.Result result = null;
        //得到像素数组
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] data = new int[width * height];
        // getPixels fills the array row by row, with a stride equal to the width, starting at the
        // top-left pixel.
        bitmap.getPixels(data, 0, width, 0, 0, width, height);

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, data);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            Hashtable<DecodeHintType, Boolean> hints = new Hashtable<>();
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            result = reader.decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        bitmap.recycle();
        return result;
    }

    /**
     * Feeds the luminance buffer from rgb2YUV to MultiFormatReader, which tries every format it
     * supports. Any exception, including NotFoundException when no code is present, becomes null.
     * Like decodeBarcodeRGB, it recycles the input bitmap before returning.
     */
    public static com.google.zxing.Result decodeBarcodeYUV(Bitmap bitmap) {
        byte[] rgbData = rgb2YUV(bitmap);
        // PlanarYUVLuminanceSource reads the first width*height bytes as the Y plane. The crop
        // covers the whole image, and false means the image is not mirrored horizontally.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rgbData,
                bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                false);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        com.google.zxing.Result result = null;
        try {
            Hashtable<DecodeHintType, Boolean> hints = new Hashtable<DecodeHintType, Boolean>();
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            result = reader.decode(binaryBitmap, hints);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bitmap.recycle();
        return result;
    }

    /**
     * Sizes the buffer for YUV 4:2:0 (width*height luma bytes plus half as many again) but writes
     * only the luma plane, which is all a luminance source reads. The remaining bytes keep Java's
     * default zero.
     */
    public static byte[] rgb2YUV(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        int[] pixels = new int[size];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[size * 3 / 2];

        // 只填充亮度(Y)平面
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int index = j * width + i;
                // Unpacks the ARGB int: bits 16-23 are red, 8-15 green and 0-7 blue. Alpha is
                // ignored, so a transparent pixel counts by its color bits alone.
                int R = (pixels[index] >> 16) & 0xff;
                int G = (pixels[index] >> 8) & 0xff;
                int B = pixels[index] & 0xff;
                // Fixed-point BT.601 video-range luma: weights over 256, +128 for rounding, then
                // +16 offset. White (255,255,255) gives (56100+128)>>8 = 219, plus 16 = 235; black
                // gives 0 + 16 = 16.
                int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                // Clamps Y to 16..255 before the narrowing cast. The byte keeps the low 8 bits, so
                // 235 is stored as -21 and reads back as 235 when masked with 0xff.
                Y = Y < 16 ? 16 : (Y > 255 ? 255 : Y);
                data[index] = (byte) Y;
            }
        }
        return data;
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param path       将要删除的文件目录
     * @param deleteSelf 是否删除目录本身
     */
    public static void deleteDir(String path, boolean deleteSelf) {
        // Wrapper taking a path string; a path that does not name an existing directory makes this
        // a no-op.
        deleteDirWithFile(new File(path), deleteSelf);
    }

    /**
     * Depth-first: plain files are deleted, each subdirectory is emptied and then removed by the
     * recursive call with deleteSelf true, and dir itself goes last only if deleteSelf is set. The
     * order matters because File.delete cannot remove a non-empty directory. A null, missing or
     * non-directory argument is a no-op, and individual delete failures are ignored.
     */
    public static void deleteDirWithFile(File dir, boolean deleteSelf) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWithFile(file, true); // 递规的方式删除文件夹
        }
        if (deleteSelf) {
            dir.delete();// 删除目录本身
        }
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param path     将要删除的文件目录
     * @param callback 回调
     */
    @ReactMethod
    public void deleteDirectory(final String path, final Callback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Exceptions during deletion are only logged; the callback receives 0 in every
                    // case, whether all, some or none of the tree was removed.
                    deleteDir(path, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) callback.invoke(0);
                return null;
            }
        }.execute();
    }

    /**
     * 保存网络视频到媒体库（手机相册、DCIM）。
     *
     * @param url      视频地址
     * @param fileName 文件名称（例：video.mp4）
     * @param speed    未使用
     * @param callback 回调
     */
    @ReactMethod
    public void saveHttpVideoToMediaStore(final String url, final String fileName, final double speed, final Callback callback) {
        Log.d(TAG, "saveHttpVideoToMediaStore");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The speed passed in is the smoothed KiB/s value, not the unused method
                    // parameter.
                    ProgressResponseBody.ProgressListener listener = new ProgressResponseBody.ProgressListener() {
                        @Override
                        public void update(long totalBytes, long contentLength, long speed, boolean done) {
                            // Each throttled report becomes an "onSaveHttpVideoProgress" device
                            // event tagged with the source url, so JS can tell concurrent saves
                            // apart. Byte counts go out as doubles, and contentLength is -1 when
                            // the server sends no length.
                            WritableMap event = Arguments.createMap();
                            event.putString("url", url);
                            event.putDouble("bytesRead", totalBytes);
                            event.putDouble("contentLength", contentLength);
                            event.putDouble("speed", speed);
                            event.putBoolean("done", done);
                            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onSaveHttpVideoProgress", event);
                        }
                    };
                    // A network interceptor swaps each response body for a ProgressResponseBody,
                    // so progress is counted while response.body().bytes() pulls the data below.
                    OkHttpClient client =
                            new OkHttpClient()
                                    .newBuilder()
                                    .addNetworkInterceptor(new Interceptor() {
                                        @Override
                                        public Response intercept(Chain chain) throws IOException {
                                            Response originalResponse = chain.proceed(chain.request());
                                            return originalResponse.newBuilder()
                                                    .body(new ProgressResponseBody(originalResponse.body(), listener))
                                                    .build();
                                        }
                                    })
                                    .build();
                    // The target is DCIM/Camera on shared storage, and fileName is appended as
                    // given. isInsideDir compares canonical paths, so a name like "../x.mp4"
                    // resolves outside Camera and fails with IOException before any request is
                    // sent, ending in code -1.
                    String cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                            .getAbsolutePath() + "/Camera/";
                    String location = cameraDir + fileName;
                    File file = new File(location);
                    if (!isInsideDir(new File(cameraDir), file)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    Request request = new Request.Builder().get().url(url).build();
                    Response response = client.newCall(request).execute();
                    Log.d(TAG, "saveHttpVideoToMediaStore: download video success.");
                    // The whole video is held in memory before writing. Reading it here drives the
                    // progress events, and the last event carries done = true.
                    byte[] data = response.body().bytes();
                    // An existing file of the same name is deleted first, so the new download
                    // replaces it.
                    if (file.exists()) {
                        file.delete();
                        file = new File(location);
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(data);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    // The path reaches AlbumNotifyHelper.scanFile only after the output stream is
                    // closed, so the file passed on is fully written.
                    AlbumNotifyHelper.scanFile(mContext.getApplicationContext(), location);

                    WritableMap map = Arguments.createMap();
                    // Success map: code 0, msg "success" and the absolute location; the
                    // IOException branch answers code -1 with the exception message.
                    map.putInt("code", 0);
                    map.putString("msg", "success");
                    map.putString("location", location);
                    callback.invoke(map);
                } catch (IOException e) {
                    e.printStackTrace();
                    WritableMap map = Arguments.createMap();
                    map.putInt("code", -1);
                    map.putString("msg", e.getMessage());
                    callback.invoke(map);
                }
                return null;
            }
        }.execute();
    }

    /**
     * 保存本地图片到媒体库（手机相册、DCIM）
     *
     * @param path 图片路径
     * @param callback 回调
     */
    @ReactMethod
    public void saveLocalImageToMediaStore(final String path, final Callback callback) {
        Log.d(TAG, "saveLocalImageToMediaStore");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // 创建一个字节数组用于存储读取的内容
                    byte[] buf = new byte[1024];

                    // 创建字节输入流
                    FileInputStream fis = new FileInputStream(path);
                    FileOutputStream fos = null;
                    try {
                        // 创建字节输出流写入数据
	                    String ext = path.substring(path.lastIndexOf("."));
	                    String location = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
	                            .getAbsolutePath() + "/Camera/" + new Date().getTime() + ext;
	                    File file = new File(location);
                        if (file.exists()) {
                            file.delete();
                            file = new File(location);
                        }
                        fos = new FileOutputStream(file);

                        int hasRead = 0;
                        // read returns -1 at end of stream, which ends the loop; each pass writes
                        // exactly the hasRead bytes just read from the 1024-byte buffer.
                        while ((hasRead = fis.read(buf, 0, buf.length)) > 0) {
                            // 将读取到的内容写入输出流
                            fos.write(buf, 0, hasRead);
                        }

                        // 关闭输入流输出流
                        fis.close();
                        fos.flush();
                        fos.close();

                        AlbumNotifyHelper.scanFile(mContext.getApplicationContext(), location);

                        WritableMap map = Arguments.createMap();
                        map.putInt("code", 0);
                        map.putString("msg", "success");
                        callback.invoke(map);
                    } finally {
                        // The finally block closes both streams on every path, including when a
                        // read or write throws before the explicit closes above.
                        fis.close();
                        if (fos != null) {
                            fos.close();
                        }
                    }
                } catch (Exception e) {
                    // Every Exception is caught here, so a missing source file, a path with no
                    // extension or a write failure all answer JS with code -1 and the message.
                    e.printStackTrace();
                    WritableMap map = Arguments.createMap();
                    map.putInt("code", -1);
                    map.putString("msg", e.getMessage());
                    callback.invoke(map);
                }
                return null;
            }
        }.execute();
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        // Canonical paths resolve "..", "." and symlinks. Appending the separator stops a sibling
        // such as ".../Camera2/x" from passing the prefix test for ".../Camera". Example:
        // ".../DCIM/Camera/v.mp4" starts with ".../DCIM/Camera/" and passes.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Draws an opaque rounded rectangle on a fresh ARGB_8888 canvas, then draws the source with
     * SRC_IN so only pixels inside that shape survive, leaving the corners transparent. roundPx is
     * the corner radius in pixels. Any exception returns the original bitmap unchanged.
     */
    public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            paint.setAntiAlias(true);
            // Alpha 0 clears the canvas to fully transparent, which SRC_IN relies on so the
            // corners stay empty.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
            return output;
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * 生成二维码
     *
     * @param content 二维码内容
     * @param widthPix 宽
     * @param heightPix 高
     * @param logoUrl logo图片地址（不传则不加logo）
     * @param callback callback(savePath)
     */
    @ReactMethod
    public void createQRCode(final String content, final int widthPix, final int heightPix, final String logoUrl, final Callback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Each call writes to a new UUID-named JPEG path in the app's external cache dir,
                // so separate calls never share a file.
                String savePath = mContext.getExternalCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".jpg";
                Bitmap logo = null;
                // A null or empty logoUrl means no logo. A value not starting with "http" is read
                // from disk, and a failed download is only logged, falling back to a QR code
                // without a logo.
                if (logoUrl != null && logoUrl.length() > 0) {
                    if (logoUrl.indexOf("http") != 0) {
                        logo = BitmapFactory.decodeFile(logoUrl);
                    } else {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .get()
                                .url(logoUrl)
                                .build();
                        try {
                            Response response = client.newCall(request).execute();
                            Log.d(TAG, "share: download logo success.");
                            byte[] logoBytes = response.body().bytes();
                            logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The corner radius is a tenth of the logo width by integer division; a 250 px
                // wide logo gives 25. The boolean from QRCodeUtil.createQRImage decides whether JS
                // gets savePath or an empty string.
                if (QRCodeUtil.createQRImage(content, widthPix, heightPix, (logo != null ? GetRoundedCornerBitmap(logo, logo.getWidth() / 10) : null), savePath)) {
                    callback.invoke(savePath);
                } else {
                    callback.invoke("");
                }
                return null;
            }
        }.execute();
    }

    /**
     * 生成分享图片用来分享
     * @param content 二维码内容
     * @param nickname 呢称
     * @param account 帐号
     * @param logoUrl logo图片地址（不传则不加logo）
     * @param callback callback(savePath)
     */
    @ReactMethod
    public void createShareImage(final String content, final String nickname, final String account, final String logoUrl, final Callback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Bitmap logo = null;
                String savePath = mContext.getExternalCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".jpg";
                // Logo loading follows the same rules as createQRCode.
                if (logoUrl != null && logoUrl.length() > 0) {
                    if (logoUrl.indexOf("http") != 0) {
                        logo = BitmapFactory.decodeFile(logoUrl);
                    } else {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .get()
                                .url(logoUrl)
                                .build();
                        try {
                            Response response = client.newCall(request).execute();
                            Log.d(TAG, "share: download logo success.");
                            byte[] logoBytes = response.body().bytes();
                            logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // The background comes from the asset share/share1.png and fixes the output
                    // size; every layout value below is a fraction of its width w or height h.
                    InputStream bgStream = mContext.getAssets().open("share/share1.png");
                    Bitmap bg = BitmapFactory.decodeStream(bgStream);
                    bgStream.close();
                    int w = bg.getWidth();
                    int h = bg.getHeight();
                    // The code is square, with w used for both sides at 37 percent of the width: w
                    // = 1000 gives 370 px.
                    int widthPix = (int)(w * 0.37);
                    int heightPix = (int)(w * 0.37);
                    if (QRCodeUtil.createQRImage(content, widthPix, heightPix, (logo != null ? GetRoundedCornerBitmap(logo, logo.getWidth() / 10) : null), savePath)) {
                        Bitmap qrBitmap = BitmapFactory.decodeFile(savePath);
                        Bitmap share = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(share);
                        Paint paint = new Paint();
                        Rect rect = new Rect();
                        // Centered horizontally on the decoded QR width and placed at 20 percent
                        // of the height. With w = 1000, h = 2000 and a 370 px code, rect is left
                        // 315, top 400, right 685, bottom 770.
                        rect.left = (w - qrBitmap.getWidth()) / 2;
                        rect.top = (int)(h * 0.2);
                        rect.right = rect.left + widthPix;
                        rect.bottom = rect.top + heightPix;
                        // The background is drawn first, so the QR code, frame and text land on
                        // top of it.
                        canvas.drawBitmap(bg, 0, 0, paint);
                        canvas.drawBitmap(qrBitmap, new Rect(0, 0, widthPix, heightPix), rect, paint);
                        // 画黑色边框
                        paint.setColor(Color.BLACK);
                        paint.setStrokeWidth(2);
                        // Four 2 px lines frame the code; the right-hand line is drawn 2 px inside
                        // rect.right.
                        canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);
                        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
                        canvas.drawLine(rect.right - 2, rect.bottom, rect.right - 2, rect.top, paint);
                        canvas.drawLine(rect.right, rect.top, rect.left, rect.top, paint);
                        // 写文字
                        paint.setTextSize(60);
                        paint.setColor(Color.parseColor("#15dce7"));
                        // For h = 2000, the account baseline is y = 2000 - 60 - 30 = 1910, and the
                        // nickname sits 80 px higher at 1830 (60 px text size plus a 20 px gap).
                        // Both lines start at 6 percent of the width, which is 60 px for w = 1000.
                        int y = (int)(h - h * 0.03) - 30;
                        canvas.drawText(account, (int)(w * 0.06), y, paint);
                        paint.setColor(Color.WHITE);
                        canvas.drawText(nickname, (int)(w * 0.06), y - 60 - 20, paint);
                        // 保存文件
                        savePath = mContext.getExternalCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".jpg";
                        FileOutputStream shareStream = new FileOutputStream(savePath);
                        share.compress(Bitmap.CompressFormat.JPEG, 100, shareStream);
                        shareStream.close();
                        callback.invoke(savePath);
                    } else {
                        callback.invoke("");
                    }
                } catch (IOException e) {
                    // An IOException from the asset or output stream answers "", the same as a
                    // failed QR render.
                    e.printStackTrace();
                    callback.invoke("");
                }
                return null;
            }
        }.execute();
    }

    /**
     * 打开QQ客服
     * @param uin qq号码
     * @param callback 未使用
     */
    @ReactMethod
    public void startQQCustomerService(final String uin, final Callback callback) {
        try {
            Activity activity = getCurrentActivity();
            // Opens a chat with the given account number through a custom URI only when the
            // package is installed, and otherwise shows a toast. Every exception, including one
            // from a null activity, is swallowed.
            if (checkApkExist(activity, "com.tencent.mobileqq")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + uin + "&version=1")));
            } else {
                Toast.makeText(activity, "本机未安装QQ应用", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 打开QQ
     * @param callback 未使用
     */
    @ReactMethod
    public void startQQApp(final Callback callback) {
        try {
            Activity activity = getCurrentActivity();
            if (checkApkExist(activity, "com.tencent.mobileqq")) {
                PackageManager packageManager = activity.getPackageManager();
                // getLaunchIntentForPackage returns the app's main launch intent, and
                // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mobileqq");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, "本机未安装QQ应用", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports whether getApplicationInfo finds the package; a null or empty name short-circuits to
     * false. GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so such
     * a package counts as present.
     */
    public boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @ReactMethod
    public void getPlayAuth(final String vid, final Callback callback) {
        // AliyunUtil.getPlayAuth runs off the main thread, and its result reaches JS in
        // onPostExecute on the UI thread, unlike the other tasks here, which answer from
        // doInBackground.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return AliyunUtil.getPlayAuth(vid);
            }

            @Override
            protected void onPostExecute(String playAuth) {
                super.onPostExecute(playAuth);
                callback.invoke(playAuth);
            }
        }.execute();
    }

    /**
     * Shared by every download event and by getAliyunDownloadingVideos, so JS always sees the same
     * keys. Numbers go out as doubles except dIndex and encript, and status is the enum's
     * toString.
     */
    private static WritableMap aliyunDownloadMediaInfoToWritableMap(AliyunDownloadMediaInfo info) {
        WritableMap map = Arguments.createMap();
        map.putString("vid", info.getVid());
        map.putString("quality", info.getQuality());
        map.putDouble("progress", info.getProgress());
        map.putString("savePath", info.getSavePath());
        map.putString("title", info.getTitle());
        map.putString("coverUrl", info.getCoverUrl());
        map.putDouble("duration", info.getDuration());
        map.putString("status", info.getStatus().toString());
        map.putDouble("size", info.getSize());
        map.putString("format", info.getFormat());
        map.putInt("dIndex", info.getDownloadIndex());
        map.putInt("encript", info.isEncripted());
        return map;
    }

    /**
     * Configures the download manager singleton: the secret file under internal storage, downloads
     * under "download" in the app's external files dir, and 4 passed to setMaxNums. It then
     * registers the credential refresh callbacks and the event listener.
     */
    void initAliyunDownload(final ReactApplicationContext context) {
        final AliyunDownloadManager downloadManager = AliyunDownloadManager.getInstance(context);
        // 配置下载参数
        AliyunDownloadConfig downloadConfig = new AliyunDownloadConfig();
        // 设置保存加密信息的文件路径
        downloadConfig.setSecretImagePath(context.getFilesDir().getAbsolutePath() + "/encryptedApp.dat");
        // 设置下载的路径
        String saveDir = context.getExternalFilesDir(null).getAbsolutePath() + "/download";
        downloadConfig.setDownloadDir(saveDir);
        downloadConfig.setMaxNums(4);
        // 将config配置设置到downloadManager中
        downloadManager.setDownloadConfig(downloadConfig);
        // When the manager asks for fresh credentials, both callbacks ignore their arguments and
        // return whatever the module holds: mPlayAuth here, mVidSts below.
        downloadManager.setRefreshAuthCallBack(new AliyunRefreshPlayAuthCallback() {
            @Override
            public AliyunPlayAuth refreshPlayAuth(String s, String s1, String s2, String s3, boolean b) {
                Log.d(TAG, "refreshPlayAuth");
                AliyunPlayAuth ret = null;
                try {
                    ret = mPlayAuth;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }
        });
        downloadManager.setRefreshStsCallback(new AliyunRefreshStsCallback() {
            @Override
            public AliyunVidSts refreshSts(String s, String s1, String s2, String s3, boolean b) {
                Log.d(TAG, "refreshSts");
                return mVidSts;
            }
        });

        downloadManager.addDownloadInfoListener(new AliyunDownloadInfoListener() {
            @Override
            public void onPrepared(List<AliyunDownloadMediaInfo> list){
                WritableArray array = Arguments.createArray();
                AliyunDownloadMediaInfo toStartDownLoadInfo = null;
                // Every prepared entry goes into the list sent to JS, whichever entry ends up
                // being started.
                for (AliyunDownloadMediaInfo info : list) {
                    array.pushMap(aliyunDownloadMediaInfoToWritableMap(info));
                    // First choice is an "OD" quality entry in Prepare status; the loop has no
                    // break, so with several matches the last one wins.
                    if ("OD".equals(info.getQuality()) && info.getStatus().equals(AliyunDownloadMediaInfo.Status.Prepare)) {
                        toStartDownLoadInfo = info;
                    }
                }
                // Fallbacks, in order: the first non-m3u8 entry in Prepare, then the first
                // non-m3u8 entry in any status, then simply the first entry. For [m3u8 HD Prepare,
                // mp4 SD Stop] neither earlier rule matches, so mp4 SD is chosen by the third
                // rule.
                if (toStartDownLoadInfo == null) {
                    for (AliyunDownloadMediaInfo info : list) {
                        if ("m3u8".equals(info.getFormat())) {
                            continue;
                        }
                        if (info.getStatus().equals(AliyunDownloadMediaInfo.Status.Prepare)) {
                            toStartDownLoadInfo = info;
                            break;
                        }
                    }
                }
                if (toStartDownLoadInfo == null) {
                    for (AliyunDownloadMediaInfo info : list) {
                        if ("m3u8".equals(info.getFormat())) {
                            continue;
                        }
                        toStartDownLoadInfo = info;
                        break;
                    }
                }
                if (toStartDownLoadInfo == null && list.size() > 0) {
                    toStartDownLoadInfo = list.get(0);
                }

                // With nothing chosen (an empty list), JS still receives an "onPrepared" event
                // whose map holds only list and event.
                WritableMap toStartDownLoadInfoMap = null;
                if (toStartDownLoadInfo != null) {
                    downloadManager.removeDownloadMedia(toStartDownLoadInfo);
                    downloadManager.addDownloadMedia(toStartDownLoadInfo);
                    downloadManager.startDownloadMedia(toStartDownLoadInfo);
                    toStartDownLoadInfoMap = aliyunDownloadMediaInfoToWritableMap(toStartDownLoadInfo);
                } else {
                    toStartDownLoadInfoMap = Arguments.createMap();
                }
                toStartDownLoadInfoMap.putArray("list", array);
                toStartDownLoadInfoMap.putString("event", "onPrepared");
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAliyunDownload", toStartDownLoadInfoMap);
            }

            // The remaining listener methods share one pattern: convert the info, add any
            // event-specific extras, set "event" to the method name, and emit on the single
            // "onAliyunDownload" channel.
            @Override
            public void onStart(AliyunDownloadMediaInfo info) {
                WritableMap map = aliyunDownloadMediaInfoToWritableMap(info);
                map.putString("event", "onStart");
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAliyunDownload", map);
            }

            @Override
            public void onProgress(AliyunDownloadMediaInfo info, int percent) {
                WritableMap map = aliyunDownloadMediaInfoToWritableMap(info);
                // percent is the manager's progress value for this callback, sent beside the
                // info's own progress field.
                map.putInt("percent", percent);
                map.putString("event", "onProgress");
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAliyunDownload", map);
            }

            @Override
            public void onStop(AliyunDownloadMediaInfo info) {
                WritableMap map = aliyunDownloadMediaInfoToWritableMap(info);
                map.putString("event", "onStop");
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAliyunDownload", map);
            }

            @Override
            public void onCompletion(AliyunDownloadMediaInfo info) {
                WritableMap map = aliyunDownloadMediaInfoToWritableMap(info);
                map.putString("event", "onCompletion");
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAliyunDownload", map);
            }

            @Override
            public void onError(AliyunDownloadMediaInfo info, int errCode, String s, String s1) {
                WritableMap map = aliyunDownloadMediaInfoToWritableMap(info);
                // The error code and both message strings are passed through under the keys
                // errCode, s and s1, exactly as the manager supplies them.
                map.putInt("errCode", errCode);
                map.putString("s", s);
                map.putString("s1", s1);
                map.putString("event", "onError");
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAliyunDownload", map);
            }

            @Override
            public void onWait(AliyunDownloadMediaInfo info) {
                WritableMap map = aliyunDownloadMediaInfoToWritableMap(info);
                map.putString("event", "onWait");
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAliyunDownload", map);
            }

            @Override
            public void onM3u8IndexUpdate(AliyunDownloadMediaInfo info, int index) {
                WritableMap map = aliyunDownloadMediaInfoToWritableMap(info);
                // The m3u8 index from this callback goes out as m3u8Index.
                map.putInt("m3u8Index", index);
                map.putString("event", "onM3u8IndexUpdate");
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAliyunDownload", map);
            }
        });
    }

    @ReactMethod
    public void downloadAliyunVideo(final String vid, final String accessKeyId, final String accessKeySecret,
                                    final String securityToken, final Callback callback) {
        Log.d(TAG, "downloadAliyunVideo:" + vid + " accessKeyId:" + accessKeyId);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Quality "OD" matches the first preference in onPrepared, so this stream is the
                // one started when the manager offers it. Results arrive later through onPrepared
                // and the other listener events.
                AliyunVidSts vidSts = new AliyunVidSts();
                vidSts.setVid(vid);
                vidSts.setAcId(accessKeyId);
                vidSts.setAkSceret(accessKeySecret);
                vidSts.setSecurityToken(securityToken);
                vidSts.setQuality("OD");
                // Stored before prepareDownloadMedia, so a refresh callback from then on sees these
                // credentials.
                mVidSts = vidSts;
                AliyunDownloadManager.getInstance(mContext).prepareDownloadMedia(vidSts);
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void stopDownloadAliyunVideo(final String vid, final Callback callback) {
        Log.d(TAG, "stopDownloadAliyunVideo:" + vid);
        // Runs synchronously on the bridge thread. Every downloading entry whose vid matches is
        // stopped and removed, so several entries for one video are all cleared; vid must be
        // non-null because equals is called on it. The callback then fires with no arguments.
        AliyunDownloadManager downloadManager = AliyunDownloadManager.getInstance(mContext);
        List<AliyunDownloadMediaInfo> list = downloadManager.getDownloadingMedias();
        Log.d(TAG, "getAliyunDownloadingVideos:" + list.size());
        for (AliyunDownloadMediaInfo info : list) {
            if (vid.equals(info.getVid())) {
                downloadManager.stopDownloadMedia(info);
                downloadManager.removeDownloadMedia(info);
            }
        }
        callback.invoke();
    }

    @ReactMethod
    public void getAliyunDownloadingVideos(final Callback callback) {
        AliyunDownloadManager downloadManager = AliyunDownloadManager.getInstance(mContext);
        List<AliyunDownloadMediaInfo> list = downloadManager.getDownloadingMedias();
        Log.d(TAG, "getAliyunDownloadingVideos:" + list.size());
        WritableArray array = Arguments.createArray();
        for (AliyunDownloadMediaInfo info : list) {
            File f = new File(info.getSavePath());
            // Completed entries whose file has vanished from disk are dropped from the manager and
            // left out of the result. Every other entry is reported, including unfinished ones
            // whose file does not exist yet.
            if (!f.exists() && info.getStatus().toString().equals("Complete")) {
                downloadManager.removeDownloadMedia(info);
            } else {
                array.pushMap(aliyunDownloadMediaInfoToWritableMap(info));
            }
        }
        callback.invoke(array);
    }

    /**
     * 启用屏幕常亮
     */
    @ReactMethod
    public void setScreenOn() {
        // Window flags are changed on the UI thread. getCurrentActivity is read again inside the
        // runnable, so a current activity is needed both when posting and when the flag is set.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * 取消屏幕常亮
     */
    @ReactMethod
    public void clearScreenOn() {
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @ReactMethod
    public void setFlag() {
        // FLAG_SECURE makes the system block screenshots and screen recording of this window; the
        // toast appears before the flag is applied.
        Toast.makeText(getReactApplicationContext(), "本页面禁止截屏/录屏", Toast.LENGTH_SHORT).show();
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    @ReactMethod
    public void clearFlag() {
        // Clearing FLAG_SECURE lets screenshots and recording of the window work again.
        Toast.makeText(getReactApplicationContext(), "允许页面截屏/录屏", Toast.LENGTH_SHORT).show();
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    @Override
    public String getName() {
        return REACTCLASSNAME;
    }

    /**
     * Wraps a ResponseBody so every read through source() is counted. It reports once more than
     * 51200 new bytes have arrived since the last report, and once at end of stream; contentType
     * and contentLength pass straight through to the wrapped body.
     */
    public static class ProgressResponseBody extends ResponseBody {
        interface ProgressListener {
            /**
             * Receives the total bytes so far, the wrapped body's length (-1 if unknown), the
             * speed in KiB/s averaged over up to five reports, and done, which is true only on the
             * end-of-stream report.
             */
            void update(long totalBytes, long contentLength, long speed, boolean done);
        }

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built lazily and cached, so repeated source() calls share one counting stream and
            // the counters never restart.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Counters live in the forwarding source, one set per body, and are only touched
                // by the thread reading that body.
                long totalBytesRead = 0L;
                long lastTotalBytesRead = 0L;
                long lastTime = 0L;
                Deque<Long> speeds = new ArrayDeque<Long>();
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                    // Reports only when more than 51200 bytes have built up since the last report,
                    // or at end of stream, which keeps the event rate proportional to data size
                    // rather than read calls.
                    if(totalBytesRead - lastTotalBytesRead > (50 * 1024) || bytesRead == -1) {
                    	// 每50kb回调一次
                        long speed = 0;
                        // The first report has no earlier timestamp, so it only records the time
                        // and contributes a speed of 0 to the average.
                        if (lastTime == 0) {
                            lastTime = System.currentTimeMillis();
                        } else {
                            long currentTime = System.currentTimeMillis();
                            long diffTime = currentTime - lastTime;
                            diffTime = diffTime > 0 ? diffTime : 1;
                            // Bytes since the last report, scaled to per second and to KiB: 102400
                            // bytes over 500 ms gives 102400*1000/500/1024 = 200. diffTime is
                            // forced to at least 1 so two reports in the same millisecond do not
                            // divide by zero.
                            speed = (totalBytesRead - lastTotalBytesRead) * 1000 / diffTime / 1024;
                            lastTime = currentTime;
                        }

                        // A sliding window of the last five samples: 0, 200, 220, 180, 200 average
                        // to 160, and when a sixth sample arrives the 0 drops out.
                        speeds.addLast(speed);
                        if (speeds.size() > 5) {
                            speeds.removeFirst();
                        }
                        speed = 0;
                        for (Long s : speeds) {
                            speed += s;
                        }
                        speed /= speeds.size();
                    	progressListener.update(totalBytesRead, responseBody.contentLength(), speed, bytesRead == -1);
                    	// Moving the baseline after each report makes the next threshold and speed
                    	// sample relative to this point.
                    	lastTotalBytesRead = totalBytesRead;
                    }
                    return bytesRead;
                }
            };
        }
    }
}

package com.fenvofen.ts.NativeModule;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 通知系统相册更新
 */
public class AlbumNotifyHelper {
    /**
     * Has the system's media scanner index the file at path, so that it shows in the gallery.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}

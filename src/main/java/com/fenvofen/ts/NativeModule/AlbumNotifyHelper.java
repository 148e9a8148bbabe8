package com.fenvofen.ts.NativeModule;

import android.content.Context;

// SKELETON: to be filled.
public class AlbumNotifyHelper {
    public static void scanFile(Context context, String path) { }
}

package com.fenvofen.ts.NativeModule;

import android.graphics.Bitmap;

// SKELETON: to be filled.
public class QRCodeUtil {
    public static boolean createQRImage(String content, int widthPix, int heightPix, Bitmap logo, String filePath) { return false; }
}

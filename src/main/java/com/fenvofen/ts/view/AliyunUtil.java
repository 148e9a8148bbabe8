package com.fenvofen.ts.view;

// SKELETON: to be filled.
public class AliyunUtil {
    public static String getPlayAuth(String vid) { return null; }
}

package com.GALDETOR.FaceSDK;

import android.util.Log;

public class UtilsLog {
    /**
     * Set in test builds: FaceDetect then asks the engine for its version at init.
     */
    public static boolean isTest = false;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

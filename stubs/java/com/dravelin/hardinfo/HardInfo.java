/*
 * Stand-in for the vendor's hardware-info library (libHardInfo): the device's description that
 * FaceSDKV731 writes to hwinfo.dat, built from android.os.Build.
 */
package com.dravelin.hardinfo;

import android.os.Build;

public class HardInfo {
    public static String generate(Object context) {
        return "brand=" + Build.BRAND + ";model=" + Build.MODEL + ";device=" + Build.DEVICE
                + ";hardware=" + Build.HARDWARE + ";fingerprint=" + Build.FINGERPRINT;
    }
}

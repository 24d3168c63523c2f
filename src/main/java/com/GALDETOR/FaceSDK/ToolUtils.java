package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ToolUtils {
    private static final int MAX_WIDTH = 640;
    private static final int MAX_HEIGHT = 480;

    /**
     * Scales a bitmap down to fit 640x480, keeping its aspect; a smaller one and null are returned
     * as they are.
     */
    public static Bitmap resizeImage(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min((float) MAX_WIDTH / width, (float) MAX_HEIGHT / height);
        if (scale >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    public static boolean dirIsExists(String dirName, boolean isCreate) {
        return FaceDetect.dirIsExists(dirName, isCreate);
    }

    public static boolean isSameFile(Context context, String nativeFile, String assetsFile) {
        return FaceDetect.isSameFile(context, nativeFile, assetsFile);
    }

    public static boolean CopyFiles(Context context, String dstFileName, String fileName) {
        return FaceDetect.CopyFiles(context, dstFileName, fileName);
    }

    /**
     * Writes the text into the named file in the folder, replacing what it held.
     */
    public static void writeInfo(String info, String dirName, String fileName) throws IOException {
        dirIsExists(dirName, true);
        try (FileOutputStream out = new FileOutputStream(new File(dirName, fileName))) {
            out.write(info.getBytes("UTF-8"));
        }
    }
}

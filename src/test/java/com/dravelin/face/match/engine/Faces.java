package com.dravelin.face.match.engine;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/**
 * Draws the tests' faces, and sets the licence state that no init grants here (tests only).
 */
public final class Faces {
    public static final int BG = 130;
    private static final int LIGHT = 220;
    private static final int DARK = 40;

    /** A w x h gray image of the background with one face drawn on it. */
    public static byte[] gray(int w, int h, char kind, int x, int y, int size) {
        byte[] img = new byte[w * h];
        java.util.Arrays.fill(img, (byte) BG);
        if (size > 0) draw(img, w, kind, x, y, size);
        return img;
    }

    /**
     * A square face: a light frame around a pattern that tells persons apart: 'A' rows, 'B' columns,
     * 'C' checks; 'P' plain, 'M' plain with a wide dark mouth. 'X' and 'Y' are round faces of one
     * outline: 'X' with two eyes and a short mouth, 'Y' with a brow band, a nose and a wide mouth.
     */
    public static void draw(byte[] img, int w, char kind, int x, int y, int size) {
        int frame = Math.max(2, size / 16);
        int cell = Math.max(1, (size - 2 * frame) / 6);
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                int u = (i - frame) / cell, v = (j - frame) / cell;
                double ru = 2.0 * i / size - 1, rv = 2.0 * j / size - 1;
                if (kind > 'W' && ru * ru + rv * rv > 1) continue;
                boolean inside = i >= frame && j >= frame && i < size - frame && j < size - frame;
                boolean dark = inside && (kind == 'A' ? v % 2 == 0 : kind == 'B' ? u % 2 == 0
                        : kind == 'C' ? (u + v) % 2 == 0
                        : kind == 'X' ? Math.abs(Math.abs(ru) - 0.4) < 0.15 && Math.abs(rv + 0.2) < 0.15
                                || Math.abs(ru) < 0.2 && Math.abs(rv - 0.5) < 0.06
                        : kind == 'Y' ? Math.abs(ru) < 0.6 && (Math.abs(rv + 0.35) < 0.08 || Math.abs(rv - 0.5) < 0.06)
                                || Math.abs(ru) < 0.08 && Math.abs(rv) < 0.2
                        : kind == 'M' && j > size * 3 / 4 && j < size * 5 / 6 && i > size / 5 && i < size * 4 / 5);
                img[(y + j) * w + x + i] = (byte) (dark ? DARK : LIGHT);
            }
        }
    }

    /** The image under a 5x5 box blur. */
    public static byte[] blur(byte[] img, int w, int h) {
        byte[] blurred = img.clone();
        for (int y = 2; y < h - 2; y++) {
            for (int x = 2; x < w - 2; x++) {
                int sum = 0;
                for (int j = -2; j <= 2; j++) for (int i = -2; i <= 2; i++) sum += img[(y + j) * w + x + i] & 255;
                blurred[y * w + x] = (byte) (sum / 25);
            }
        }
        return blurred;
    }

    public static Bitmap bitmap(byte[] gray, int w, int h, Bitmap.Config config) {
        int[] colors = new int[w * h];
        for (int i = 0; i < colors.length; i++) {
            int g = gray[i] & 255;
            colors[i] = 0xff000000 | g << 16 | g << 8 | g;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888).copy(config, false);
    }

    public static byte[] jpg(byte[] gray, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap(gray, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Licenses the stand-in engine and marks each owner's FaceDetect (or the one of a
     * FaceMatchWrapper, or of an HSFaceEngine's wrapper) initialised; false takes the engine's
     * licence back.
     */
    public static void licence(boolean on, Object... owners) throws Exception {
        set(Class.forName("com.dravelin.thid.NativeEngine"), null, "licensed", on);
        for (Object owner : owners) {
            if (owner.getClass().getSimpleName().equals("HSFaceEngine")) owner = get(owner, "faceMatch");
            if (owner.getClass().getSimpleName().equals("FaceMatchWrapper")) owner = get(owner, "faceDetect");
            set(owner.getClass(), owner, "isSDKInited", on);
        }
    }

    public static Object get(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Class<?> type, Object owner, String name, boolean value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(owner, value);
    }
}

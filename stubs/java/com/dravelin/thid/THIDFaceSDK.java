/*
 * Stand-in for the vendor's Java binding to its V7.3.1 face engine (libTHIDFaceSDK): the members
 * FaceSDKV731 calls, on NativeEngine's computations and licence. init always refuses; extraction,
 * verification and the feature database refuse while the engine is not licensed. The database is
 * an in-memory store per type.
 */
package com.dravelin.thid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class THIDFaceSDK {
    private static final int NOT_FOUND = -1;
    private static final Map<Integer, Map<String, byte[]>> db = new HashMap<>();

    /** No licence passes. */
    public static int init(String licensePath, String sdkDataPath, Object context) {
        return NativeEngine.NOT_LICENSED;
    }

    public static void uninit() {
        NativeEngine.licensed = false;
    }

    public static int templateSize() {
        return NativeEngine.FEAT_LEN;
    }

    /** The gray image of a JPG file's bytes, or null when they don't decode. */
    public static GrayImg readJPG(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) return null;
        GrayImg img = new GrayImg();
        img.width = bitmap.getWidth();
        img.height = bitmap.getHeight();
        int[] pixels = new int[img.width * img.height];
        bitmap.getPixels(pixels, 0, img.width, 0, 0, img.width, img.height);
        bitmap.recycle();
        img.raw = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            img.raw[i] = NativeEngine.luma(pixels[i] >> 16 & 255, pixels[i] >> 8 & 255, pixels[i] & 255);
        }
        return img;
    }

    /** At most maxNum faces inside the ROI, largest first. */
    public static int detect(GrayImg img, Rect roi, DetectParam param, int maxNum, List<FacePos> faces) {
        if (img == null || roi == null || param == null || faces == null) return NativeEngine.PARAM_ERROR;
        List<int[]> found = NativeEngine.findFaces(img.raw, img.width, img.height, roi.left, roi.top, roi.right,
                roi.bottom, param.minFaceSize, param.maxFaceSize);
        for (int i = 0; i < found.size() && i < maxNum; i++) {
            FacePos pos = new FacePos();
            pos.rect = new Rect();
            pos.rect.left = found.get(i)[0];
            pos.rect.top = found.get(i)[1];
            pos.rect.right = found.get(i)[2];
            pos.rect.bottom = found.get(i)[3];
            faces.add(pos);
        }
        return NativeEngine.OK;
    }

    /** The eyes at 3/10 and 7/10 of the face's width, 2/5 down its height. */
    public static int locate(GrayImg img, Rect face, EyePos eyes) {
        if (face == null || eyes == null || face.right <= face.left || face.bottom <= face.top) {
            return NativeEngine.PARAM_ERROR;
        }
        int w = face.right - face.left;
        eyes.left = point(face.left + w * 3 / 10, face.top + (face.bottom - face.top) * 2 / 5);
        eyes.right = point(face.left + w * 7 / 10, eyes.left.y);
        return NativeEngine.OK;
    }

    /** Points around the square face that the eyes stand in: eye distance 2/5 of its side. */
    public static int align(GrayImg img, EyePos eyes, Point[] points) {
        if (eyes == null || eyes.left == null || eyes.right == null || points == null
                || eyes.right.x <= eyes.left.x) {
            return NativeEngine.PARAM_ERROR;
        }
        float size = (eyes.right.x - eyes.left.x) * 2.5f;
        float left = (eyes.left.x + eyes.right.x) / 2f - size / 2;
        float top = (eyes.left.y + eyes.right.y) / 2f - size * 2 / 5;
        int side = Math.max(1, points.length / 4);
        for (int i = 0; i < points.length; i++) {
            float f = size * (i % side) / side;
            switch (i / side) {
                case 0: points[i] = point(left + f, top); break;
                case 1: points[i] = point(left + size, top + f); break;
                case 2: points[i] = point(left + size - f, top + size); break;
                default: points[i] = point(left, top + size - f); break;
            }
        }
        return NativeEngine.OK;
    }

    private static Point point(float x, float y) {
        Point p = new Point();
        p.x = Math.round(x);
        p.y = Math.round(y);
        return p;
    }

    /** The feature of the box that the aligned points span. */
    public static int extract(GrayImg img, Point[] points, byte[] feat) {
        if (img == null || points == null || points.length == 0) return NativeEngine.PARAM_ERROR;
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Point p : points) {
            if (p == null) return NativeEngine.PARAM_ERROR;
            box[0] = Math.min(box[0], p.x);
            box[1] = Math.min(box[1], p.y);
            box[2] = Math.max(box[2], p.x);
            box[3] = Math.max(box[3], p.y);
        }
        return NativeEngine.jniFaceFeatureExtrat(img.raw, img.width, img.height, box, feat);
    }

    /** The two features' score, 0 without a licence. */
    public static float verify(byte[] featA, byte[] featB) {
        return NativeEngine.licensed ? NativeEngine.score(featA, featB) : 0;
    }

    private static Map<String, byte[]> table(int type) {
        Map<String, byte[]> table = db.get(type);
        if (table == null) {
            table = new LinkedHashMap<>();
            db.put(type, table);
        }
        return table;
    }

    public static synchronized int dbInsert(int type, String id, byte[] feat) {
        if (!NativeEngine.licensed) return NativeEngine.NOT_LICENSED;
        table(type).put(id, feat.clone());
        return NativeEngine.OK;
    }

    public static synchronized int dbRemove(int type, String id) {
        if (!NativeEngine.licensed) return NativeEngine.NOT_LICENSED;
        return table(type).remove(id) != null ? NativeEngine.OK : NOT_FOUND;
    }

    public static synchronized int dbClear(int type) {
        if (!NativeEngine.licensed) return NativeEngine.NOT_LICENSED;
        table(type).clear();
        return NativeEngine.OK;
    }

    /** The number of features of the type. */
    public static synchronized int dbCount(int type) {
        if (!NativeEngine.licensed) return NativeEngine.NOT_LICENSED;
        return table(type).size();
    }

    /** Adds to results at most num features scoring at or above threshold, best first. */
    public static synchronized int dbSearch(int type, byte[] feat, List<SearchCand> results, int num, float threshold) {
        if (!NativeEngine.licensed) return NativeEngine.NOT_LICENSED;
        List<SearchCand> found = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : table(type).entrySet()) {
            SearchCand cand = new SearchCand();
            cand.id = entry.getKey();
            cand.score = NativeEngine.score(feat, entry.getValue());
            if (cand.score >= threshold) found.add(cand);
        }
        found.sort((a, b) -> Float.compare(b.score, a.score));
        results.addAll(found.subList(0, Math.max(0, Math.min(num, found.size()))));
        return NativeEngine.OK;
    }
}

/*
 * Stand-in for the vendor's native face engine that FaceDetect loads: the C forwarder in
 * stubs/native hands each native call on to the static method of the same name here, and
 * THIDFaceSDK reuses these computations. It works plainly from its input: gray conversion, NV21
 * rotation, detection of the regions that stand out from the background, tracking by overlap,
 * quality from the face box's pixels, a feature that samples the middle of the face box to a grid,
 * and scores that correlate two features. Its licence check always refuses: init never succeeds,
 * and extraction and matching return NOT_LICENSED while it is not licensed.
 */
package com.dravelin.thid;

import java.util.ArrayList;
import java.util.List;

public class NativeEngine {
    static final int OK = 0;
    static final int PARAM_ERROR = -4;
    /** Init's answer to every licence, and extraction's and matching's without one. */
    static final int NOT_LICENSED = -2;
    static final int FEAT_GRID = 32;
    static final int FEAT_LEN = FEAT_GRID * FEAT_GRID;
    /** How far a pixel's gray must lie from the background's to belong to a face. */
    private static final int FOREGROUND = 40;
    private static final long[] VERSION = {8, 1, 1, 0};

    /** No init sets it: no licence is ever accepted. */
    static boolean licensed = false;
    static String libPath;
    static String licensePath;
    static String expressionPath;
    static Object assetsContext;
    static String assetsPath;
    /** The last tracking call's boxes: left, top, right, bottom, track id. */
    private static List<int[]> tracked = new ArrayList<>();
    private static int nextTrackId = 1;

    static int jniSetFaceDetectLibPath(String path, String license) {
        libPath = path;
        licensePath = license;
        return OK;
    }

    static int jniInitFaceDetect() {
        return NOT_LICENSED;
    }

    static int jniUninitFaceDetect() {
        licensed = false;
        return OK;
    }

    static int jniGetFaceDetectSDKVersion(long[] version) {
        if (version == null) return PARAM_ERROR;
        System.arraycopy(VERSION, 0, version, 0, Math.min(version.length, VERSION.length));
        return OK;
    }

    static int jniSetAssetsInfo(Object context, String path) {
        assetsContext = context;
        assetsPath = path;
        return OK;
    }

    static int jniInitFaceExpression(String path) {
        expressionPath = path;
        return OK;
    }

    static int jnigetFeatLen() {
        return FEAT_LEN;
    }

    static byte luma(int r, int g, int b) {
        return (byte) ((r * 299 + g * 587 + b * 114 + 500) / 1000);
    }

    /** Bytes R, G, B, A a pixel, as a device's ARGB_8888 bitmap copies them out. */
    static int jniARGBtoGray(byte[] argb, byte[] gray, int w, int h) {
        if (argb == null || gray == null || argb.length < w * h * 4 || gray.length < w * h) return PARAM_ERROR;
        for (int i = 0; i < w * h; i++) {
            gray[i] = luma(argb[i * 4] & 255, argb[i * 4 + 1] & 255, argb[i * 4 + 2] & 255);
        }
        return OK;
    }

    /** Two bytes a pixel, little-endian, red in the top five bits. */
    static int jniRGB565toGray(byte[] rgb, byte[] gray, int w, int h) {
        if (rgb == null || gray == null || rgb.length < w * h * 2 || gray.length < w * h) return PARAM_ERROR;
        for (int i = 0; i < w * h; i++) {
            int v = (rgb[i * 2] & 255) | (rgb[i * 2 + 1] & 255) << 8;
            gray[i] = luma((v >> 11) * 255 / 31, (v >> 5 & 63) * 255 / 63, (v & 31) * 255 / 31);
        }
        return OK;
    }

    /** Rotates an NV21 frame clockwise by angle, then mirrors it left to right, in place. */
    static int jniYUVRoate(byte[] data, int w, int h, int angle, int mirror) {
        if (data == null || w <= 0 || h <= 0 || w % 2 != 0 || h % 2 != 0 || data.length < w * h * 3 / 2
                || angle % 90 != 0) {
            return PARAM_ERROR;
        }
        angle = (angle % 360 + 360) % 360;
        byte[] src = data.clone();
        rotatePlane(src, data, 0, w, h, 1, angle, mirror != 0);
        rotatePlane(src, data, w * h, w / 2, h / 2, 2, angle, mirror != 0);
        return OK;
    }

    private static void rotatePlane(byte[] src, byte[] dst, int offset, int w, int h, int n, int angle, boolean mirror) {
        boolean turned = angle == 90 || angle == 270;
        int ow = turned ? h : w;
        int oh = turned ? w : h;
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int mx = mirror ? ow - 1 - x : x;
                int sx = angle == 90 ? y : angle == 180 ? w - 1 - mx : angle == 270 ? w - 1 - y : mx;
                int sy = angle == 90 ? h - 1 - mx : angle == 180 ? h - 1 - y : angle == 270 ? mx : y;
                System.arraycopy(src, offset + (sy * w + sx) * n, dst, offset + (y * ow + x) * n, n);
            }
        }
    }

    /**
     * The boxes (left, top, right, bottom; right and bottom exclusive) of the regions inside the ROI
     * whose gray lies far from the background's (the ROI's median), whose larger side is within
     * minSize..maxSize and that lie inside no larger one, largest first.
     */
    static List<int[]> findFaces(byte[] gray, int w, int h, int l, int t, int r, int b, int minSize, int maxSize) {
        List<int[]> faces = new ArrayList<>();
        int[] roi = clamp(new int[] {l, t, r, b}, w, h);
        if (gray == null || gray.length < w * h || roi == null) return faces;
        l = roi[0];
        t = roi[1];
        r = roi[2];
        b = roi[3];
        int[] hist = new int[256];
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) hist[gray[y * w + x] & 255]++;
        }
        int bg = 0;
        for (int n = hist[0]; n <= (r - l) * (b - t) / 2; n += hist[++bg]) ;
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[(r - l) * (b - t)];
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                int p = y * w + x;
                if (seen[p] || Math.abs((gray[p] & 255) - bg) <= FOREGROUND) continue;
                int[] box = {x, y, x, y};
                int top = 0;
                stack[top++] = p;
                seen[p] = true;
                while (top > 0) {
                    int q = stack[--top];
                    int qx = q % w;
                    int qy = q / w;
                    box[0] = Math.min(box[0], qx);
                    box[1] = Math.min(box[1], qy);
                    box[2] = Math.max(box[2], qx);
                    box[3] = Math.max(box[3], qy);
                    int[] next = {qx > l ? q - 1 : -1, qx < r - 1 ? q + 1 : -1, qy > t ? q - w : -1, qy < b - 1 ? q + w : -1};
                    for (int s : next) {
                        if (s >= 0 && !seen[s] && Math.abs((gray[s] & 255) - bg) > FOREGROUND) {
                            seen[s] = true;
                            stack[top++] = s;
                        }
                    }
                }
                box[2]++;
                box[3]++;
                int size = Math.max(box[2] - box[0], box[3] - box[1]);
                if (size >= minSize && size <= maxSize) faces.add(box);
            }
        }
        faces.sort((a, c) -> area(c) - area(a));
        List<int[]> outer = new ArrayList<>();
        for (int[] box : faces) {
            if (outer.stream().noneMatch(o -> o[0] <= box[0] && o[1] <= box[1] && o[2] >= box[2] && o[3] >= box[3])) {
                outer.add(box);
            }
        }
        return outer;
    }

    private static int area(int[] box) {
        return Math.max(0, box[2] - box[0]) * Math.max(0, box[3] - box[1]);
    }

    static int jniFaceDetect(byte[] gray, int[] ret, int w, int h) {
        return report(gray, ret, w, h, false);
    }

    static int jniFaceTracking(byte[] gray, int[] ret, int w, int h) {
        return report(gray, ret, w, h, true);
    }

    /**
     * ret holds on entry mode, request id, ROI, minimum and maximum face size; on return [0] is the
     * count and face i's track id and box sit at i*8+1..i*8+5.
     */
    private static synchronized int report(byte[] gray, int[] ret, int w, int h, boolean track) {
        if (gray == null || ret == null || ret.length < 8 || w <= 0 || h <= 0) return PARAM_ERROR;
        List<int[]> faces = findFaces(gray, w, h, ret[2], ret[3], ret[4], ret[5], ret[6], ret[7]);
        int count = Math.min(faces.size(), (ret.length - 6) / 8 + 1);
        List<int[]> previous = tracked;
        if (track) tracked = new ArrayList<>();
        ret[0] = count;
        for (int i = 0; i < count; i++) {
            int[] box = faces.get(i);
            int id = 0;
            if (track) {
                id = trackId(box, previous);
                tracked.add(new int[] {box[0], box[1], box[2], box[3], id});
            }
            ret[i * 8 + 1] = id;
            System.arraycopy(box, 0, ret, i * 8 + 2, 4);
        }
        return OK;
    }

    /** The id of the previous box that overlaps this one most, or a new id. */
    private static int trackId(int[] box, List<int[]> previous) {
        int[] best = null;
        int bestOverlap = 0;
        for (int[] p : previous) {
            int overlap = area(new int[] {Math.max(p[0], box[0]), Math.max(p[1], box[1]),
                    Math.min(p[2], box[2]), Math.min(p[3], box[3])});
            if (overlap > bestOverlap) {
                bestOverlap = overlap;
                best = p;
            }
        }
        if (best == null) return nextTrackId++;
        previous.remove(best);
        return best[4];
    }

    /** The box clamped to the image, or null when nothing of it is left. */
    private static int[] clamp(int[] rect, int w, int h) {
        int[] box = {Math.max(0, rect[0]), Math.max(0, rect[1]), Math.min(w, rect[2]), Math.min(h, rect[3])};
        return box[2] > box[0] && box[3] > box[1] ? box : null;
    }

    /**
     * Scores in float2QualityScore's slots: 0 overall, 1 symmetry, 2 mean brightness, 3 brightness
     * spread, 4 over- and 5 under-exposed share, 6 contrast, 7 sharpness (Laplacian energy).
     */
    static int jniGetFaceQuality(byte[] gray, byte[] argb, int w, int h, int[] rect, float[] scores, byte[] normal) {
        if (gray == null || rect == null || rect.length < 4 || scores == null || scores.length < 8
                || gray.length < w * h) {
            return PARAM_ERROR;
        }
        int[] box = clamp(rect, w, h);
        if (box == null || box[2] - box[0] < 3 || box[3] - box[1] < 3) return PARAM_ERROR;
        int l = box[0], t = box[1], r = box[2], b = box[3];
        int n = (r - l) * (b - t);
        double sum = 0, squares = 0, asymmetry = 0, laplacian = 0;
        int over = 0, under = 0, min = 255, max = 0;
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                int v = gray[y * w + x] & 255;
                sum += v;
                squares += v * v;
                if (v >= 250) over++;
                if (v <= 5) under++;
                min = Math.min(min, v);
                max = Math.max(max, v);
                asymmetry += Math.abs(v - (gray[y * w + l + r - 1 - x] & 255));
                if (x > l && x < r - 1 && y > t && y < b - 1) {
                    laplacian += Math.abs(4 * v - (gray[y * w + x - 1] & 255) - (gray[y * w + x + 1] & 255)
                            - (gray[y * w + x - w] & 255) - (gray[y * w + x + w] & 255));
                }
            }
        }
        float mean = (float) (sum / n);
        scores[1] = (float) (1 - asymmetry / n / 255);
        scores[2] = mean;
        scores[3] = (float) Math.min(1, Math.sqrt(Math.max(0, squares / n - mean * mean)) / 128);
        scores[4] = (float) over / n;
        scores[5] = (float) under / n;
        scores[6] = (max - min) / 255f;
        scores[7] = (float) Math.min(1, laplacian / ((r - l - 2) * (b - t - 2)) / 64);
        scores[0] = (scores[1] + scores[6] + scores[7] + 1 - scores[4] - scores[5]) / 4;
        return OK;
    }

    /**
     * result[0]: 1 (smiling) when a dark run wider than half the box crosses a row of its lower
     * third, else 0 (neutral).
     */
    static int jniGetFaceExpressionEx(byte[] gray, int[] rect, int[] result, int w, int h) {
        if (gray == null || rect == null || rect.length < 4 || result == null || result.length < 1
                || gray.length < w * h) {
            return PARAM_ERROR;
        }
        int[] box = clamp(rect, w, h);
        if (box == null) return PARAM_ERROR;
        long sum = 0;
        for (int y = box[1]; y < box[3]; y++) {
            for (int x = box[0]; x < box[2]; x++) sum += gray[y * w + x] & 255;
        }
        long dark = sum / area(box) - FOREGROUND;
        int widest = 0;
        for (int y = box[1] + (box[3] - box[1]) * 2 / 3; y < box[3]; y++) {
            int run = 0;
            for (int x = box[0]; x < box[2]; x++) {
                run = (gray[y * w + x] & 255) < dark ? run + 1 : 0;
                widest = Math.max(widest, run);
            }
        }
        result[0] = widest * 2 > box[2] - box[0] ? 1 : 0;
        return OK;
    }

    /**
     * The gray of the face box's middle two thirds, inside the face's outline, sampled to a
     * FEAT_GRID x FEAT_GRID grid of cell means (a smaller one for the V7.2 engines' 500-byte
     * feature): the inner parts, not the outline, tell persons apart.
     */
    static int jniFaceFeatureExtrat(byte[] gray, int w, int h, int[] rect, byte[] feat) {
        if (!licensed) return NOT_LICENSED;
        if (gray == null || rect == null || rect.length < 4 || feat == null || feat.length == 0
                || gray.length < w * h) {
            return PARAM_ERROR;
        }
        int grid = Math.min(FEAT_GRID, (int) Math.sqrt(feat.length));
        int[] box = clamp(rect, w, h);
        if (box == null) return PARAM_ERROR;
        int bw = (box[2] - box[0]) * 2 / 3, bh = (box[3] - box[1]) * 2 / 3;
        box[0] += bw / 4;
        box[1] += bh / 4;
        for (int gy = 0; gy < grid; gy++) {
            int y0 = box[1] + bh * gy / grid, y1 = Math.max(y0 + 1, box[1] + bh * (gy + 1) / grid);
            for (int gx = 0; gx < grid; gx++) {
                int x0 = box[0] + bw * gx / grid, x1 = Math.max(x0 + 1, box[0] + bw * (gx + 1) / grid);
                int sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) sum += gray[y * w + x] & 255;
                }
                feat[gy * grid + gx] = (byte) (sum / ((x1 - x0) * (y1 - y0)));
            }
        }
        // Bytes past the grid repeat its start, so that they tell faces apart as the grid does.
        for (int i = grid * grid; i < feat.length; i++) feat[i] = feat[i - grid * grid];
        return OK;
    }

    /** The correlation of two features, 0..1: a feature with itself scores 1, an empty or flat one 0. */
    static float score(byte[] a, byte[] b) {
        int n = a == null || b == null ? 0 : Math.min(a.length, b.length);
        double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        for (int i = 0; i < n; i++) {
            int x = a[i] & 255, y = b[i] & 255;
            sa += x;
            sb += y;
            saa += x * x;
            sbb += y * y;
            sab += x * y;
        }
        double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
        if (n == 0 || va <= 0 || vb <= 0) return 0;
        return (float) Math.max(0, Math.min(1, (sab - sa * sb / n) / Math.sqrt(va * vb)));
    }

    static int jniOneFeatVerifyToNFeat(byte[] feat, byte[][] feats, float[] scores) {
        if (!licensed) return NOT_LICENSED;
        if (feat == null || feats == null || scores == null || scores.length < feats.length) return PARAM_ERROR;
        for (int i = 0; i < feats.length; i++) scores[i] = score(feat, feats[i]);
        return OK;
    }

    static int jniFaceVerifyFeat(byte[] gray, byte[][] feats, int w, int h, int[] rect, float[] scores) {
        byte[] feat = new byte[feats != null && feats.length > 0 && feats[0] != null ? feats[0].length : FEAT_LEN];
        int ret = jniFaceFeatureExtrat(gray, w, h, rect, feat);
        return ret != OK ? ret : jniOneFeatVerifyToNFeat(feat, feats, scores);
    }
}

/*
 * Robolectric tests of the engine calls on 320x240 gray images drawn by Faces. They cover asset
 * copying and engine choice, licence gating, gray conversion and NV21 rotation, detection and
 * tracking, sharpness, feature matching, the V731 database, photo comparison and expression.
 * Without a licence, calls that need it return -3 or another nonzero code until Faces.licence sets
 * the engine flag and marks the owner initialised. The @After hook takes the flag back. Each test
 * builds its own wrappers and detectors.
 */
package com.GALDETOR.FaceSDK;

import static com.dravelin.face.match.engine.Faces.draw;
import static com.dravelin.face.match.engine.Faces.gray;
import static com.dravelin.face.match.engine.Faces.licence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.dravelin.face.match.engine.Faces;
import com.dravelin.thid.SearchCand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The engine-level calls through FaceMatchWrapper, FaceDetect and FaceSDKV731. */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {
    /**
     * Every test image is W x H with one byte a pixel, so its buffer holds W*H bytes.
     */
    private static final int W = 320, H = 240;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The licence flag is a static field of the engine class, so without this a test that turns it
     * on would leave it on for the next test.
     */
    @After
    public void takeLicenceBack() throws Exception {
        licence(false);
    }

    /**
     * The detect calls write into the boxes they are handed, so every slot must already be an
     * object.
     */
    private static THIDFaceRect[] rects(int n) {
        THIDFaceRect[] rects = new THIDFaceRect[n];
        for (int i = 0; i < n; i++) rects[i] = new THIDFaceRect();
        return rects;
    }

    /**
     * Compares all four edges at once so a failure shows the whole box; a face drawn at 20,30 with
     * size 120 must come back as 20,30,140,150.
     */
    private static void assertBox(THIDFaceRect rect, int left, int top, int size) {
        assertArrayEquals(new int[] {left, top, left + size, top + size},
                new int[] {rect.left, rect.top, rect.right, rect.bottom});
    }

    /** The first face's feature, found in the gray image by the wrapper. */
    private static byte[] feature(FaceMatchWrapper wrapper, byte[] img) {
        THIDFaceRect[] rects = rects(2);
        // num carries the capacity in and the face count out, as the asserts after each detect
        // call show.
        int[] num = {2};
        assertEquals(0, wrapper.HS_FaceDetect(img, W, H, new Rect(0, 0, W, H), 60, H, rects, num));
        assertTrue(num[0] > 0);
        // The buffer is sized by the wrapper's current engine, since the V7.2 feature is shorter
        // than the V811 one.
        byte[] feat = new byte[wrapper.HS_GetFeatLength()];
        assertEquals(0, wrapper.HS_ExtractFeat(img, W, H, rects[0], feat));
        return feat;
    }

    @Test
    public void setUpCopiesTheAssetsAndInitStopsAtTheLicence() throws Exception {
        File dir = new File(context.getFilesDir(), "sdkdata");
        // Built for V72_Small, yet after copying sdkdata the wrapper reports V811, so the copied
        // data and not the constructor picks the engine.
        FaceMatchWrapper wrapper = new FaceMatchWrapper(SDKVersion.V72_Small.ordinal());
        assertEquals(0, wrapper.HS_CopyAssetsFile(context, "sdkdata", dir.getPath()));
        assertEquals(SDKVersion.V811.ordinal(), wrapper.getSdkUsedNum());
        // A non-empty file in the target folder shows that the assets really were copied.
        assertTrue(new File(dir, "placeholder.dat").length() > 0);

        // Init grants no licence here, so refused is a nonzero code, and the FaceDetect on the
        // same folder must give the same code.
        int refused = wrapper.HS_InitSDK(dir.getPath(), dir + "/faceidsdk.lic", context);
        assertNotEquals(0, refused);
        FaceDetect detect = new FaceDetect(SDKVersion.V811.ordinal());
        assertEquals(refused, detect.HS_InitSDK(dir.getPath()));
        byte[] img = gray(W, H, 'A', 40, 40, 120);
        // After a refused init every detector call returns -3, UnInit included, while the
        // wrapper's own UnInit still returns 0.
        assertEquals(-3, detect.HS_FaceDetect(img, W, H, rects(1), new int[1]));
        assertEquals(-3, detect.HS_ExtratFeat(img, W, H, new THIDFaceRect(), new byte[1024]));
        assertEquals(-3, detect.HS_FeatVerifyFeat(new byte[1], new byte[1], new float[1]));
        assertEquals(-3, detect.HS_OneVerifyNFeat(new byte[1], new byte[1][], new float[1]));
        assertEquals(-3, detect.HS_UnInitSDK());
        assertEquals(0, wrapper.HS_UnInitSDK());
        // Once the detector is marked initialised its UnInit succeeds, and a new init returns the
        // same refusal even with the licence flag set.
        licence(true, detect);
        assertEquals(0, detect.HS_UnInitSDK());
        assertEquals(refused, detect.HS_InitSDK(dir.getPath()));

        // Another engine's data folder switches the wrapper to that engine.
        for (SDKVersion version : new SDKVersion[] {SDKVersion.V72_Small, SDKVersion.V731}) {
            // Each wrapper is built for V811 but gets a context holding only one engine's folder.
            // Asked for sdkdata, it returns 0 and switches to the engine that folder belongs to.
            FaceMatchWrapper picked = new FaceMatchWrapper(SDKVersion.V811.ordinal());
            Context app = withAssets(version == SDKVersion.V731 ? "sdkdataV731m" : "sdkdataV72m_small");
            assertEquals(0, picked.HS_CopyAssetsFile(app, "sdkdata", dir.getPath()));
            assertEquals(version.ordinal(), picked.getSdkUsedNum());
            // Init is still refused, yet the feature length is already known.
            assertNotEquals(0, picked.HS_InitSDK(dir.getPath(), dir + "/faceidsdk.lic", app));
            assertTrue(picked.HS_GetFeatLength() > 0);
        }

        FaceSDKV731 v731 = new FaceSDKV731();
        // A refused init of FaceSDKV731 still leaves a non-empty hwinfo.dat in the data folder.
        assertEquals(0, v731.HS_CopyAssetsFile(context, "sdkdataV811", dir.getPath()));
        assertNotEquals(0, v731.HS_InitSDK(dir.getPath(), dir + "/faceidsdk.lic", context));
        assertTrue(new File(dir, "hwinfo.dat").length() > 0);
        assertEquals(0, v731.HS_UnInitSDK());
    }

    /** The app's context with only the given data folder in its assets. */
    private Context withAssets(String folder) throws Exception {
        // The zip is laid out like an APK, with the folder under assets/, so the AssetManager can
        // take it as its only asset path.
        File apk = new File(context.getFilesDir(), folder + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + folder + "/"));
            zip.putNextEntry(new ZipEntry("assets/" + folder + "/model.dat"));
            // One byte, so the copied model file is not empty.
            zip.write(1);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only getAssets is overridden; every other call goes to the app context.
        return new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void imagesTurnGrayAndFramesRotate() {
        FaceMatchWrapper wrapper = new FaceMatchWrapper(SDKVersion.V811.ordinal());
        byte[] img = gray(W, H, 'A', 40, 40, 120);
        // A gray image drawn into ARGB_8888 must come back byte for byte.
        assertArrayEquals(img, wrapper.HS_GetGrayImage(Faces.bitmap(img, W, H, Bitmap.Config.ARGB_8888)));
        byte[] from565 = wrapper.HS_GetGrayImage(Faces.bitmap(img, W, H, Bitmap.Config.RGB_565));
        // RGB_565 drops the low bits of each channel, so each gray value may differ by up to 6.
        for (int i = 0; i < img.length; i++) assertEquals(img[i] & 255, from565[i] & 255, 6);

        // NV21 2x2: Y 1 2 / 3 4, then one V,U pair; turned clockwise and mirrored.
        byte[] nv21 = {1, 2, 3, 4, 5, 6};
        assertEquals(0, wrapper.HS_YUVRotateMirror(nv21, 2, 2, 90, 1));
        assertArrayEquals(new byte[] {1, 3, 2, 4, 5, 6}, nv21);
        // The Y rows 1 2 3 4 / 5 6 7 8 turned clockwise become the 2-wide rows 5 1 / 6 2 / 7 3 / 8
        // 4, with no mirror; the two V,U pairs 9..12 stay as they are.
        byte[] wide = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        assertEquals(0, wrapper.HS_YUVRotateMirror(wide, 4, 2, 90, 0));
        assertArrayEquals(new byte[] {5, 1, 6, 2, 7, 3, 8, 4, 9, 10, 11, 12}, wide);
    }

    @Test
    public void facesAreFoundWithinSizeAndCapacityAndKeepTheirTrack() {
        FaceDetect detect = new FaceDetect(SDKVersion.V811.ordinal());
        // Three faces: A of size 120 at 20,30, B of size 100 at 180,60, and C of size 30 at
        // 150,190.
        byte[] img = gray(W, H, 'A', 20, 30, 120);
        draw(img, W, 'B', 180, 60, 100);
        draw(img, W, 'C', 150, 190, 30);
        THIDFaceRect[] rects = rects(3);
        int[] num = {3};
        // Three slots are offered but two faces come back: C at 30 pixels is below the 60 given as
        // the lower size bound.
        assertEquals(0, detect.HS_FaceDetect(img, W, H, new Rect(0, 0, W, H), 60, H, rects, num));
        assertEquals(2, num[0]);
        assertBox(rects[0], 20, 30, 120);
        assertBox(rects[1], 180, 60, 100);

        THIDFaceRect[] one = rects(1);
        // With a one-box array only the A face is returned.
        assertEquals(0, detect.THIDFaceDetect(img, W, H, new Rect(0, 0, W, H), 60, H, one, num));
        assertEquals(1, num[0]);
        assertBox(one[0], 20, 30, 120);
        // The region starts at x=160, so A, which spans 20 to 140, lies outside it and only B is
        // found.
        assertEquals(0, detect.THIDFaceDetectEx(img, W, H, new Rect(160, 0, W, H), 60, H, rects, num));
        assertEquals(1, num[0]);
        assertBox(rects[0], 180, 60, 100);

        FaceMatchWrapper wrapper = new FaceMatchWrapper(SDKVersion.V811.ordinal());
        // Tracing gives the two faces different track ids. After A moves by 6,4 and B by -4,-2,
        // each id still follows its own face.
        assertEquals(0, wrapper.HS_THIDFaceTracing(img, W, H, new Rect(0, 0, W, H), 60, H, rects, num));
        int first = rects[0].trackid, second = rects[1].trackid;
        assertNotEquals(first, second);
        img = gray(W, H, 'A', 26, 34, 120);
        draw(img, W, 'B', 176, 58, 100);
        assertEquals(0, wrapper.HS_THIDFaceTracing(img, W, H, new Rect(0, 0, W, H), 60, H, rects, num));
        assertEquals(first, rects[0].trackid);
        assertEquals(second, rects[1].trackid);

        FaceSDKV731 v731 = new FaceSDKV731();
        // The V731 engine finds the same two faces in the moved image, with B at its new place.
        assertEquals(0, v731.HS_FaceDetect(img, W, H, new Rect(0, 0, W, H), 60, H, rects, num));
        assertEquals(2, num[0]);
        assertBox(rects[1], 176, 58, 100);
    }

    @Test
    public void aSharpFaceScoresSharperThanItsBlur() {
        FaceMatchWrapper wrapper = new FaceMatchWrapper(SDKVersion.V811.ordinal());
        byte[] img = gray(W, H, 'A', 40, 40, 120);
        // A 5x5 box blur softens every edge of the face, so its sharpness must score lower.
        byte[] blurred = Faces.blur(img, W, H);
        // The android Rect takes left, top, right, bottom: exactly the 120-pixel face drawn at
        // 40,40.
        Rect box = new Rect(40, 40, 160, 160);
        FaceQualityScore sharp = new FaceQualityScore(), soft = new FaceQualityScore();
        assertEquals(0, wrapper.HS_GetFaceQualityFast(img, W, H, box, sharp));
        assertEquals(0, wrapper.HS_GetFaceQualityFast(blurred, W, H, box, soft));
        assertTrue(sharp.sharpness > soft.sharpness);
    }

    @Test
    public void featuresMatchTheSameFaceBehindTheLicence() throws Exception {
        FaceMatchWrapper wrapper = new FaceMatchWrapper(SDKVersion.V811.ordinal());
        // a1 and a2 are the same person 'A' at other places and sizes; b is a different pattern.
        byte[] a1 = gray(W, H, 'A', 20, 30, 120), a2 = gray(W, H, 'A', 150, 70, 150), b = gray(W, H, 'B', 60, 50, 130);
        // Without the licence, extraction refuses with -3.
        assertEquals(-3, wrapper.HS_ExtractFeat(a1, W, H, new THIDFaceRect(), new byte[1024]));
        // Faces.licence reaches the wrapper's own FaceDetect and marks it initialised.
        licence(true, wrapper);

        byte[] featA1 = feature(wrapper, a1), featA2 = feature(wrapper, a2), featB = feature(wrapper, b);
        float[] score = new float[1];
        assertEquals(0, wrapper.HS_FeatVerifyFeat(featA1, featA2, score));
        assertTrue(score[0] > 0.7f);
        float[] scores = new float[3];
        // Scores come back in the order of the given list: B is low, A2 equals the 1:1 score
        // above, and A1 against itself is 1.
        assertEquals(0, wrapper.HS_OneFeatVerifyNFeat(featA1, new byte[][] {featB, featA2, featA1}, scores));
        assertTrue(scores[0] < 0.5f);
        assertEquals(score[0], scores[1], 1e-6);
        assertEquals(1f, scores[2], 1e-6);
        // Faces of one outline are told apart by their inner parts.
        byte[] featX = feature(wrapper, gray(W, H, 'X', 20, 30, 120));
        byte[][] featsXY = {feature(wrapper, gray(W, H, 'X', 150, 70, 150)),
                feature(wrapper, gray(W, H, 'Y', 60, 50, 130))};
        assertEquals(0, wrapper.HS_OneFeatVerifyNFeat(featX, featsXY, scores));
        // X at another place and size still matches X, while Y, with the same outline, scores
        // below 0.5.
        assertTrue(scores[0] > 0.7f);
        assertTrue(scores[1] < 0.5f);

        byte[] fromBitmap = new byte[wrapper.HS_GetFeatLength()];
        // This overload gets no box, and its feature of A2 still scores above 0.7 against A1.
        assertEquals(0, wrapper.HS_ExtractFeat(Faces.bitmap(a2, W, H, Bitmap.Config.ARGB_8888), fromBitmap));
        assertEquals(0, wrapper.HS_FeatVerifyFeat(featA1, fromBitmap, score));
        assertTrue(score[0] > 0.7f);

        // The V7.2 engine's shorter feature tells faces apart too.
        FaceMatchWrapper small = new FaceMatchWrapper(SDKVersion.V72_Small.ordinal());
        // Each wrapper holds its own FaceDetect, so the V7.2 one must be marked separately.
        licence(true, small);
        byte[] smallA1 = feature(small, a1);
        assertEquals(0, small.HS_OneFeatVerifyNFeat(smallA1, new byte[][] {feature(small, b), feature(small, a2)}, scores));
        assertTrue(scores[0] < 0.5f);
        assertTrue(scores[1] > 0.7f);
    }

    @Test
    public void theV731DatabaseSearchesBehindTheLicence() throws Exception {
        FaceSDKV731 v731 = new FaceSDKV731();
        byte[] a1 = gray(W, H, 'A', 20, 30, 120), a2 = gray(W, H, 'A', 150, 70, 150), b = gray(W, H, 'B', 60, 50, 130);
        List<SearchCand> found = new ArrayList<>();
        byte[] feat = new byte[v731.HS_GetFeatLength()];
        // Before the licence every database call fails: nonzero codes and a negative count.
        assertNotEquals(0, v731.dravelinDBInsert(0, "a", feat));
        assertNotEquals(0, v731.dravelinDBRemove(0, "a"));
        assertNotEquals(0, v731.dravelinDBClear(0));
        assertTrue(v731.dravelinDBCount(0) < 0);
        assertNotEquals(0, v731.dravelinDBSerach(0, feat, found, 2, 0.5f));
        // No owner is passed; only the engine flag is set for the FaceSDKV731 calls below.
        licence(true);

        byte[][] feats = new byte[3][];
        byte[][] imgs = {a1, a2, b};
        for (int i = 0; i < 3; i++) {
            THIDFaceRect[] rects = rects(1);
            int[] num = {1};
            assertEquals(0, v731.HS_FaceDetect(imgs[i], W, H, new Rect(0, 0, W, H), 60, H, rects, num));
            feats[i] = new byte[v731.HS_GetFeatLength()];
            assertEquals(0, v731.HS_ExtratFeat(imgs[i], W, H, rects[0], feats[i]));
        }
        float[] score = new float[1];
        assertEquals(0, v731.HS_FeatVerifyFeat(feats[0], feats[1], score));
        assertTrue(score[0] > 0.7f);
        assertEquals(0, v731.dravelinDBInsert(0, "b", feats[2]));
        assertEquals(0, v731.dravelinDBInsert(0, "a", feats[1]));
        // With 2 and 0f as the last arguments both stored entries come back, with 'a', the same
        // person as a1, at index 0.
        assertEquals(0, v731.dravelinDBSerach(0, feats[0], found, 2, 0f));
        assertEquals("a", found.get(0).id);
        assertEquals(2, found.size());
        // Removing 'a' leaves one entry, and clearing leaves none.
        assertEquals(0, v731.dravelinDBRemove(0, "a"));
        assertEquals(1, v731.dravelinDBCount(0));
        assertEquals(0, v731.dravelinDBClear(0));
        assertEquals(0, v731.dravelinDBCount(0));
    }

    @Test
    public void twoPhotosCompareBehindTheLicence() throws Exception {
        String a1 = photo("a1.jpg", gray(W, H, 'A', 20, 30, 120)), a2 = photo("a2.jpg", gray(W, H, 'A', 150, 70, 150));
        String b = photo("b.jpg", gray(W, H, 'B', 60, 50, 130));
        FaceMatchUtil.init(context);
        // Before the licence, verify2Image gives 0 rather than failing.
        assertEquals(0f, FaceMatchUtil.verify2Image(a1, a2), 0);
        // mFaceMatch is a private static field, so Faces.get reads it from the class itself.
        licence(true, Faces.get(FaceMatchUtil.class, "mFaceMatch"));

        float same = FaceMatchUtil.verify2Image(a1, a2);
        assertTrue(same > 0.7f);
        // A different face must score below the same person's score.
        assertTrue(FaceMatchUtil.verify2Image(a1, b) < same);
        // A file that does not exist also yields 0.
        assertEquals(0f, FaceMatchUtil.verify2Image(a1, a1 + ".missing"), 0);
    }

    /**
     * Writes the gray image as a quality-95 JPEG into the app's files folder and returns its path.
     */
    private String photo(String name, byte[] img) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(Faces.jpg(img, W, H));
        }
        return file.getPath();
    }

    @Test
    public void expressionAndVersions() {
        FaceDetect detect = new FaceDetect(SDKVersion.V811.ordinal());
        assertEquals(0, detect.THIDInitFaceExpression(context.getFilesDir().getPath()));
        // The box holds the drawn face's edges, 40 to 160 on both axes.
        int[] box = {40, 40, 160, 160};
        int[] result = new int[1];
        // The 'M' face with its wide dark mouth gives 1 and the plain 'P' face gives 0.
        assertEquals(0, detect.THIDGetFaceExpressionEx(gray(W, H, 'M', 40, 40, 120), box, result, W, H));
        assertEquals(1, result[0]);
        assertEquals(0, detect.THIDGetFaceExpressionEx(gray(W, H, 'P', 40, 40, 120), box, result, W, H));
        assertEquals(0, result[0]);

        long[] version = new long[4];
        // The version comes back as four parts in a long array.
        assertEquals(0, detect.THIDGetFaceDetectSDKVersion(version));
        assertArrayEquals(new long[] {8, 1, 1, 0}, version);
    }
}

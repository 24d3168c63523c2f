/*
 * Drives one HSFaceEngine through its public calls under Robolectric and checks the results the
 * app would see. The setup creates the engine and registers callbacks that append detection boxes,
 * extraction times, verify results and matches to lists. The helpers build frames, resubmit them
 * and poll those lists while idling the main looper, so each test waits for a list to grow. Tests
 * that need licensed work call licence(true, engine) first, and teardown calls licence(false)
 * after destroying the engine.
 */
package com.dravelin.face.match.engine.verify;

import static com.dravelin.face.match.engine.Faces.blur;
import static com.dravelin.face.match.engine.Faces.gray;
import static com.dravelin.face.match.engine.Faces.jpg;
import static com.dravelin.face.match.engine.Faces.licence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.face.match.engine.model.HSFEChannelParameters;
import com.dravelin.face.match.engine.model.HSFEFeatTime;
import com.dravelin.face.match.engine.model.HSFEFrame;
import com.dravelin.face.match.engine.model.HSFEImage;
import com.dravelin.face.match.engine.model.HSFEImageFormat;
import com.dravelin.face.match.engine.model.HSFEThreshold;
import com.dravelin.face.match.engine.model.HSFEVerifyInputData;
import com.dravelin.face.match.engine.model.HSFEVerifyResult;
import com.dravelin.face.match.engine.model.HsfeFeature;
import com.dravelin.face.match.engine.model.HsfeMatchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** HSFaceEngine as an app calls it; callbacks come through the main looper. */
@RunWith(RobolectricTestRunner.class)
public class HSFaceEngineTest {
    /**
     * Size of every live frame; frame() sizes its raw buffers from it.
     */
    private static final int W = 320, H = 240;
    private final HSFaceEngine engine = new HSFaceEngine();
    /**
     * The lists are copy-on-write, so the test thread's size and index reads never see a
     * half-finished add, whichever thread a callback runs on.
     */
    private final List<THIDFaceRect> boxes = new CopyOnWriteArrayList<>();
    private final List<HSFEFeatTime> featTimes = new CopyOnWriteArrayList<>();
    private final List<HSFEVerifyResult> verified = new CopyOnWriteArrayList<>();
    private final List<HsfeMatchResult> matches = new CopyOnWriteArrayList<>();
    /**
     * Counts the frames built, so the first frame gets id 1; the extraction test relies on its
     * second frame having id 2.
     */
    private int frameId;

    @Before
    public void create() {
        assertNotEquals(0, engine.hsfeCreate(RuntimeEnvironment.getApplication()));
        engine.hsfeSetProcessFaceCallBack(new HSProcessFaceCallBack() {
            @Override
            public void onDetectResult(THIDFaceRect[] faceRects, int faceNum) {
                // One entry per detection call: the faces, or an empty rect when there is none.
                // feed() can then count one entry per processed frame, and a frame with two faces
                // would fail its before+1 check.
                for (int i = 0; i < faceNum; i++) boxes.add(faceRects[i]);
                if (faceNum == 0) boxes.add(new THIDFaceRect());
            }

            @Override
            public void onVerifyResult(HSFEVerifyResult result) {
                verified.add(result);
            }
        });
        engine.setVerifyInfoCallBack(new HSVerifyInfoCallBack() {
            @Override
            public void onExFeattime(HSFEFeatTime featTime) {
                featTimes.add(featTime);
            }

            @Override
            public void onVerify(HSFEVerifyResult result) {
            }
        });
        engine.setMatchCallback(matches::add);
    }

    @After
    public void destroy() throws Exception {
        engine.hsfeDestory();
        licence(false);
    }

    /**
     * Idles the main looper before each check so posted callbacks run first. Because the deadline
     * is tested after the check, even a zero timeout gets one check. It returns false only after
     * the deadline passes with done still false.
     */
    private static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
    }

    private HSFEFrame frame(HSFEImageFormat format, byte[] gray, boolean onlyDetect) {
        HSFEFrame frame = new HSFEFrame();
        frame.format = format;
        frame.width = W;
        frame.height = H;
        frame.frameId = ++frameId;
        frame.isOnlyFaceDetect = onlyDetect;
        // For 320x240, YUV copies 115200 bytes, the 76800 gray bytes as luma plus chroma that
        // copyOf fills with zeros; gray copies exactly 76800 bytes; JPG encodes the gray image.
        frame.imageBuf = format == HSFEImageFormat.HSFE_IMG_FORMAT_JPG ? jpg(gray, W, H)
                : java.util.Arrays.copyOf(gray, format == HSFEImageFormat.HSFE_IMG_FORMAT_YUV ? W * H * 3 / 2 : W * H);
        return frame;
    }

    /** Gives the frame again while the engine drops it, until its detection result arrives. */
    private THIDFaceRect feed(HSFEFrame frame) throws InterruptedException {
        int before = boxes.size();
        // There are at most five submissions, each waiting up to a second, and the loop stops as
        // soon as any detection entry arrives.
        for (int i = 0; i < 5 && boxes.size() == before; i++) {
            engine.hsfeInputFrame(frame);
            await(() -> boxes.size() > before, 1000);
        }
        // Exactly one entry must arrive, so the frame must hold one face or none.
        assertEquals(before + 1, boxes.size());
        return boxes.get(before);
    }

    /** Feeds frames of the face until one more feature is extracted. */
    private void extract(char kind) throws InterruptedException {
        int before = featTimes.size();
        // Each try builds a fresh frame with a new id, because feed() alone only resubmits the
        // same frame object.
        for (int i = 0; i < 20 && featTimes.size() == before; i++) {
            feed(frame(HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, gray(W, H, kind, 60, 40, 130), false));
            await(() -> featTimes.size() > before, 2000);
        }
        assertTrue(featTimes.size() > before);
    }

    private HSFEVerifyResult verify(byte[] photoGray, int w, int h, int timeOutMs) throws InterruptedException {
        HSFEVerifyInputData data = new HSFEVerifyInputData();
        data.image.format = HSFEImageFormat.HSFE_IMG_FORMAT_JPG;
        data.image.imageBuf = jpg(photoGray, w, h);
        data.image.width = w;
        data.image.height = h;
        data.timeOutMs = timeOutMs;
        int before = verified.size();
        // Retries submission for up to a second until the engine answers 0.
        assertTrue(await(() -> engine.hsfeInputVerifyData(data) == 0, 1000));
        // The result may come only after the verify timeout, so the wait allows timeOutMs plus
        // five seconds.
        assertTrue(await(() -> verified.size() > before, timeOutMs + 5000));
        return verified.get(before);
    }

    private static HSFEThreshold threshold(float top, float bottom) {
        HSFEThreshold threshold = new HSFEThreshold();
        threshold.topThreshold = top;
        threshold.bottomThreshold = bottom;
        return threshold;
    }

    @Test
    public void settingsRefuseBadValuesAndKeepGoodOnes() {
        // The test expects these pairs to be refused: equal bounds, a top of 1 and a negative
        // bottom.
        for (float[] bad : new float[][] {{0.5f, 0.5f}, {1f, 0.5f}, {0.7f, -0.1f}}) {
            assertThrows(IllegalArgumentException.class, () -> engine.hsfeSetThresold(threshold(bad[0], bad[1])));
        }
        assertThrows(IllegalArgumentException.class, () -> engine.hsfeSetThresold(null));
        // A bottom of exactly 0 is accepted.
        assertEquals(0, engine.hsfeSetThresold(threshold(0.8f, 0f)));

        HSFEChannelParameters parameters = new HSFEChannelParameters();
        // 19 is refused and 20 is accepted, so 20 is the smallest face size allowed.
        parameters.faceMinSize = 19;
        assertThrows(IllegalArgumentException.class, () -> engine.hsfeAddChannel(parameters));
        assertThrows(IllegalArgumentException.class, () -> engine.hsfeAddChannel(null));
        parameters.faceMinSize = 20;
        assertEquals(0, engine.hsfeAddChannel(parameters));
    }

    @Test
    public void scoresWeighAtTheBandEdges() {
        HSFEThreshold threshold = threshold(0.75f, 0.25f);
        // Both band edges are inclusive: 0.75 at the top weighs 3, 0.5 between weighs 2, 0.25 at
        // the bottom weighs 1, and 0.24 below weighs 0.
        assertEquals(3, VerifyHelper.computeThreshold(0.75f, threshold));
        assertEquals(2, VerifyHelper.computeThreshold(0.5f, threshold));
        assertEquals(1, VerifyHelper.computeThreshold(0.25f, threshold));
        assertEquals(0, VerifyHelper.computeThreshold(0.24f, threshold));

        threshold.rejectTopThreshold = 0.25f;
        threshold.rejectBottomThreshold = 0.75f;
        // With rejection off, even a score of 0.1 weighs 0.
        assertEquals(0, VerifyHelper.computeRejectThreshold(0.1f, threshold));
        threshold.enableReject = true;
        // With rejection on, a score at or below rejectTop weighs -3, a score between weighs -2,
        // rejectBottom itself weighs -1, and a score above it weighs 0.
        assertEquals(-3, VerifyHelper.computeRejectThreshold(0.25f, threshold));
        assertEquals(-2, VerifyHelper.computeRejectThreshold(0.5f, threshold));
        assertEquals(-1, VerifyHelper.computeRejectThreshold(0.75f, threshold));
        assertEquals(0, VerifyHelper.computeRejectThreshold(0.76f, threshold));
    }

    @Test
    public void liveFramesGiveBoxesAndTheSharpestFrameIsExtracted() throws Exception {
        licence(true, engine);
        byte[] sharp = gray(W, H, 'A', 60, 40, 130), soft = blur(sharp, W, H);
        THIDFaceRect box = feed(frame(HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, soft, true));
        // The box is {x, y, x+size, y+size} of the drawn face: 60+130=190 and 40+130=170.
        assertArrayEquals(new int[] {60, 40, 190, 170}, new int[] {box.left, box.top, box.right, box.bottom});
        feed(frame(HSFEImageFormat.HSFE_IMG_FORMAT_JPG, sharp, true));
        // Detect-only frames give boxes but start no extraction.
        assertFalse(await(() -> featTimes.size() > 0, 200));

        box = feed(frame(HSFEImageFormat.HSFE_IMG_FORMAT_YUV, soft, false));
        assertEquals(190, box.right);
        assertTrue(await(() -> featTimes.size() > 0, 2000));
        // The frames have ids 1 (soft), 2 (sharp JPG) and 3 (soft YUV). The test expects id 2, so
        // the sharp detect-only frame is the one extracted once extraction is asked for.
        assertEquals(2, featTimes.get(0).frameId);
        assertEquals(1, featTimes.size());
    }

    @Test
    public void aPhotoIsVerifiedAgainstTheLivePerson() throws Exception {
        // Before licensing, a photo without a face reports noface, and a photo with a face reports
        // nofeat.
        assertEquals("noface", verify(gray(200, 150, 'A', 0, 0, 0), 200, 150, 100).note);
        assertEquals("nofeat", verify(gray(200, 240, 'A', 30, 50, 130), 200, 240, 100).note);
        licence(true, engine);

        extract('A');
        int live = featTimes.get(featTimes.size() - 1).frameId;
        HSFEVerifyResult result = verify(gray(200, 240, 'A', 30, 50, 130), 200, 240, 3000);
        assertTrue(result.pass);
        assertTrue(result.score > 0.7f);
        // The result carries the id of the last live frame whose feature was extracted.
        assertEquals(live, result.frameId);

        extract('A');
        result = verify(gray(200, 240, 'B', 30, 50, 130), 200, 240, 300);
        assertFalse(result.pass);
        // A different person fails only after the whole 300 ms timeout has passed.
        assertTrue(result.verifyTime >= 300);
        // A new live face drops the features of the last one.
        extract('A');
        extract('B');
        assertFalse(verify(gray(200, 240, 'A', 30, 50, 130), 200, 240, 300).pass);
        // An ID card photo without a face is read at the card's fixed face box.
        assertEquals("result", verify(gray(102, 126, 'A', 0, 0, 0), 102, 126, 100).note);

        // Person B is expected to score into the reject band, so the verify fails well before the
        // 60-second timeout.
        HSFEThreshold threshold = threshold(0.7f, 0.5f);
        threshold.enableReject = true;
        threshold.rejectTopThreshold = 0.3f;
        threshold.rejectBottomThreshold = 0.45f;
        engine.hsfeSetThresold(threshold);
        extract('A');
        result = verify(gray(200, 240, 'B', 30, 50, 130), 200, 240, 60000);
        assertFalse(result.pass);
        assertTrue(result.verifyTime < 60000);
    }

    private HsfeFeature enrolled(int persionId, byte[] feat) {
        HsfeFeature feature = new HsfeFeature();
        feature.persionId = persionId;
        feature.feat = feat;
        return feature;
    }

    /**
     * frame() returns an HSFEFrame used as an HSFEImage. Building it also advances frameId.
     */
    private byte[] feature(HSFEImageFormat format, char kind, int x, int size) {
        HSFEImage image = frame(format, gray(W, H, kind, x, 40, size), false);
        return engine.hsfeExtractFaceFeature(image);
    }

    @Test
    public void theStoreKeepsValidFeaturesByPerson() throws Exception {
        byte[] a = new byte[1024];
        a[0] = 1;
        // A null feature gives -4, a 1024-byte array that holds no valid feature gives -5, and
        // unlicensed extraction gives null.
        assertEquals(-4, engine.hsfeAddFeatureToDb(enrolled(1, null)));
        assertEquals(-5, engine.hsfeAddFeatureToDb(enrolled(1, a)));
        assertNull(feature(HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, 'A', 20, 120));
        licence(true, engine);
        // A blank 1024-byte array is still refused after licensing.
        assertEquals(-5, engine.hsfeAddFeatureToDb(enrolled(1, new byte[1024])));

        a = feature(HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, 'A', 20, 120);
        byte[] a2 = feature(HSFEImageFormat.HSFE_IMG_FORMAT_JPG, 'A', 150, 150);
        byte[] b = feature(HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, 'B', 60, 130);
        // The same person at another place, size and format scores above 0.7, and a different
        // person scores below 0.5.
        float[] scores = engine.hsfeVerifyFaceFeature(a, new byte[][] {a2, b});
        assertTrue(scores[0] > 0.7f);
        assertTrue(scores[1] < 0.5f);

        assertEquals(0, engine.hsfeAddFeatureToDb(enrolled(1, a)));
        assertEquals(0, engine.hsfeAddFeatureToDb(enrolled(2, b)));
        assertEquals(0, engine.hsfeAddFeatureToDb(enrolled(1, a2)));
        assertEquals(3, engine.hsfeGetDbSize());
        // Removing person 1 drops both of that person's entries, leaving one. A second removal of
        // the same id gives -9.
        assertEquals(0, engine.hsfeRemoveFeatureById(1));
        assertEquals(1, engine.hsfeGetDbSize());
        assertEquals(-9, engine.hsfeRemoveFeatureById(1));
        engine.hsfeClearDb();
        assertEquals(0, engine.hsfeGetDbSize());
    }

    @Test
    public void theLivePersonIsIdentifiedAmongTheEnrolled() throws Exception {
        licence(true, engine);
        HSFEChannelParameters parameters = new HSFEChannelParameters();
        parameters.faceMinSize = 80;
        parameters.channelMode = 2;
        engine.hsfeAddChannel(parameters);
        byte[][] enrolled = {feature(HSFEImageFormat.HSFE_IMG_FORMAT_JPG, 'A', 20, 120),
                feature(HSFEImageFormat.HSFE_IMG_FORMAT_JPG, 'B', 150, 150)};
        assertEquals(0, engine.hsfeAddFeatureToDb(enrolled(1, enrolled[0])));
        assertEquals(0, engine.hsfeAddFeatureToDb(enrolled(2, enrolled[1])));
        // Person C is not enrolled, so no match may arrive.
        extract('C');
        extract('C');
        assertFalse(await(() -> matches.size() > 0, 300));

        // Thresholds under which a live frame of A or B weighs 2: a match takes two in a row.
        float a = engine.hsfeVerifyFaceFeature(feature(HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, 'A', 60, 130), enrolled)[0];
        float b = engine.hsfeVerifyFaceFeature(feature(HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, 'B', 60, 130), enrolled)[1];
        // The top bound lies above both scores and the bottom bound lies below both, so each score
        // weighs 2. For example, with a=0.8 and b=0.9, top is 0.95 and bottom is
        // 1.6-0.95-0.01=0.64.
        float top = (Math.max(a, b) + 1) / 2;
        HSFEThreshold threshold = threshold(top, 2 * Math.min(a, b) - top - 0.01f);
        assertEquals(2, VerifyHelper.computeThreshold(a, threshold));
        assertEquals(2, VerifyHelper.computeThreshold(b, threshold));
        engine.hsfeSetThresold(threshold);
        // The sequence B, A, B never gives B twice in a row, so there is no match yet. The
        // following B completes two in a row for person 2, on the last extracted frame.
        extract('B');
        extract('A');
        extract('B');
        assertFalse(await(() -> matches.size() > 0, 300));
        extract('B');
        assertTrue(await(() -> matches.size() > 0, 2000));
        assertEquals(2, matches.get(0).persionId);
        assertEquals(featTimes.get(featTimes.size() - 1).frameId, matches.get(0).frameId);

        // Once the engine is destroyed, a frame input must not produce another match.
        engine.hsfeDestory();
        engine.hsfeInputFrame(frame(HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, gray(W, H, 'B', 60, 40, 130), false));
        assertFalse(await(() -> matches.size() > 1, 300));
    }
}

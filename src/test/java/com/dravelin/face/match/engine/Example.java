/*
 * Runs the public flow end to end: it creates an HSFaceEngine, hooks both sets of callbacks and
 * feeds each file as a JPEG frame. It then gives the first file as a verify photo, compares the
 * first two files through FaceMatchUtil when there are two, and destroys the engine. The
 * main-looper callbacks add to results, which awaitResult polls while idling the looper; the
 * worker-thread callbacks only print.
 */
package com.dravelin.face.match.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.GALDETOR.FaceSDK.FaceMatchUtil;
import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.face.match.engine.model.HSFEFeatTime;
import com.dravelin.face.match.engine.model.HSFEFrame;
import com.dravelin.face.match.engine.model.HSFEImageFormat;
import com.dravelin.face.match.engine.model.HSFEVerifyInputData;
import com.dravelin.face.match.engine.model.HSFEVerifyResult;
import com.dravelin.face.match.engine.verify.HSFaceEngine;
import com.dravelin.face.match.engine.verify.HSProcessFaceCallBack;
import com.dravelin.face.match.engine.verify.HSVerifyInfoCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * An app's use of the library, on the JPEG files named by -Dimages=a.jpg,b.jpg (README). Not part
 * of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Main-looper callbacks run inside idle() on this thread, so results is read and written on
     * one thread.
     */
    private int results;

    @Test
    public void run() throws Exception {
        String[] files = System.getProperty("images", "").split(",");
        Context context = RuntimeEnvironment.getApplication();
        HSFaceEngine engine = new HSFaceEngine();
        System.out.println("hsfeCreate: " + engine.hsfeCreate(context));
        engine.hsfeSetProcessFaceCallBack(new HSProcessFaceCallBack() {
            @Override
            public void onDetectResult(THIDFaceRect[] faceRects, int faceNum) {
                System.out.println("  faces: " + faceNum + " " + Arrays.toString(Arrays.copyOf(faceRects, faceNum)));
                results++;
            }

            @Override
            public void onVerifyResult(HSFEVerifyResult result) {
                System.out.println("  verify result: pass=" + result.pass + " score=" + result.score + " note=" + result.note);
                results++;
            }
        });
        engine.setVerifyInfoCallBack(new HSVerifyInfoCallBack() {
            @Override
            public void onExFeattime(HSFEFeatTime featTime) {
                System.out.println("  feature extraction of frame " + featTime.frameId + ": " + featTime.timems + " ms");
            }

            @Override
            public void onVerify(HSFEVerifyResult result) {
                System.out.println("  score against frame " + result.frameId + ": " + result.score);
            }
        });

        for (int i = 0; i < files.length; i++) {
            // inJustDecodeBounds reads only the size, so width and height come from the JPEG
            // without decoding its pixels.
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(files[i], size);
            HSFEFrame frame = new HSFEFrame();
            frame.format = HSFEImageFormat.HSFE_IMG_FORMAT_JPG;
            frame.imageBuf = Files.readAllBytes(Paths.get(files[i]));
            frame.width = size.outWidth;
            frame.height = size.outHeight;
            // Frame ids start at 1, so the log matches the file order.
            frame.frameId = i + 1;
            // The engine drops a frame that comes while it still detects in the last one: give it again.
            int before = results;
            // At most five tries, ending once a result has arrived; each try waits about 2 s at
            // most.
            for (int tries = 0; tries < 5 && results == before; tries++) {
                System.out.println("frame " + frame.frameId + " (" + files[i] + "): hsfeInputFrame " + engine.hsfeInputFrame(frame));
                awaitResult(before);
            }
        }

        HSFEVerifyInputData data = new HSFEVerifyInputData();
        data.image.format = HSFEImageFormat.HSFE_IMG_FORMAT_JPG;
        data.image.imageBuf = Files.readAllBytes(Paths.get(files[0]));
        data.image.width = 1;
        data.image.height = 1;
        data.timeOutMs = 1000;
        // before is taken ahead of the call, so a result posted during it still counts.
        int before = results;
        System.out.println("hsfeInputVerifyData (" + files[0] + "): " + engine.hsfeInputVerifyData(data));
        awaitResult(before);

        if (files.length > 1) {
            FaceMatchUtil.init(context);
            // verify2Image compares the two files on its own, outside the engine's stream.
            System.out.println("verify2Image: " + FaceMatchUtil.verify2Image(files[0], files[1]));
        }
        System.out.println("hsfeDestory: " + engine.hsfeDestory());
    }

    /** Delivers the callbacks that the engine posts to the main looper, until one more result came. */
    private void awaitResult(int before) throws InterruptedException {
        // Each round sleeps 10 ms for the workers, then runs what they posted to the main looper;
        // 200 rounds bound the wait at about 2 s.
        for (int i = 0; i < 200 && results == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Runs camera-based face verification on a native face SDK. Each incoming frame is turned into a
 * grayscale buffer and handed to a pool thread, one at a time. That thread detects faces and keeps
 * the sharpest face frame; when no extraction is running, it extracts that frame's feature into a
 * short-lived cache, and can also send it for 1:N search against a feature database. A
 * verification request extracts a feature from a reference image on its own thread and scores it
 * against cached and newly arriving frame features, adding up weights until it passes, rejects or
 * times out. Boolean flags keep detection, extraction and verification in order, results reach the
 * callbacks through a main-looper Handler, and hsfeCreate must succeed before frames are
 * processed.
 */
package com.dravelin.face.match.engine.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.GALDETOR.FaceSDK.FaceMatchWrapper;
import com.GALDETOR.FaceSDK.FaceQualityScore;
import com.GALDETOR.FaceSDK.SDKVersion;
import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.GALDETOR.FaceSDK.ToolUtils;
import com.GALDETOR.FaceSDK.UtilsLog;
import com.dravelin.face.match.engine.db.HsfeFeatArrayList;
import com.dravelin.face.match.engine.model.HSFECacheFrame;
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

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also acts as the 1:N match callback and as the Handler.Callback, so matches from verifyN and
 * main-thread messages both come back into this object.
 */
public class HSFaceEngine implements HSFEFaceWrapper, HsfeMatchCallback, Handler.Callback {

    private static String TAG = "HSFaceEngine";

    /**
     * Capacity of the face-rect array passed to tracing, and the in/out face count it starts with.
     */
    private static final int maxFaceNum = 5;
    /**
     * Features extracted from recent frames, in insertion order, so createTime rises from head to
     * tail; removeTimeOutData relies on this order and verify consumes entries from the head.
     */
    List<HSFECacheFrame> featCacheList = Collections.synchronizedList(new ArrayList<HSFECacheFrame>());
    /**
     * Candidate frames awaiting feature extraction; addQualityCache keeps the sharpest one seen
     * since the last clear at index 0.
     */
    List<HSFECacheFrame> qualityCacheList = Collections.synchronizedList(new ArrayList<HSFECacheFrame>());

    private FaceMatchWrapper faceMatch;
    private ExecutorService threadService = null;
    private HSFEChannelParameters mChannelParameters;
    private HSProcessFaceCallBack mProcessCallBack = null;
    private HSVerifyInfoCallBack mInfoCallBack = null;
    private HsfeMatchCallback mMatchCallback;

    /**
     * True while a FeatUseServerThread is queued or running; the detection thread starts no second
     * extraction until it resets.
     */
    private boolean startWorking = false;
    /**
     * True while a FaceProcessThread is queued or running; inputFrame drops frames while it is
     * set.
     */
    private boolean detectWorking = false;
    private HSFEThreshold mThreshold = null;
    private Handler mHandler;

    private static final int HandlerMessageDetectResult = 666;
    private static final int HandlerMessageVerifyResult = 667;
    private static final int HandlerMessageMatchResult = 668;

    /**
     * Guards the multi-step reads and removals on featCacheList; single list calls are also atomic
     * through the synchronized wrapper.
     */
    private Object listLock;
    /**
     * Set only while the verify thread extracts its reference feature, so the detection thread
     * queues no frame extraction at the same moment.
     */
    private boolean verifyLock = false;
    /**
     * Allows one verification at a time; inputVerifyData returns -1 while it is set.
     */
    private boolean isVerifying = false;

    /**
     * Static, so every HSFaceEngine instance shares one feature database, and each constructor
     * replaces it with a new empty one.
     */
    private static HsfeFeatArrayList featAndIdList;
    private HsfeVerifyN verifyN;
    /**
     * One frame with no detected face, captured after a verification starts, used as the result
     * image when the final score is 0.
     */
    private HSFECacheFrame scoreIsZeroFrame = null;
    /**
     * One-shot request flag: inputVerifyData sets it, and the detection thread clears it when it
     * stores the next no-face frame.
     */
    private boolean isGetZeroFrame = false;

    public HSFaceEngine() {
        faceMatch = new FaceMatchWrapper(SDKVersion.V811.ordinal());
        // Uses four workers on devices with six or more cores and two otherwise; hsfeCreate
        // repeats this rule when the pool was shut down.
        int poolSize = Runtime.getRuntime().availableProcessors() >= 6 ? 4 : 2;
        threadService = Executors.newFixedThreadPool(poolSize);

        if (mThreshold == null) {
            mThreshold = new HSFEThreshold();
            mThreshold.topThreshold = 0.7f;
            mThreshold.bottomThreshold = 0.5f;
        }
        if (mChannelParameters == null) {
            mChannelParameters = new HSFEChannelParameters();
            mChannelParameters.faceMinSize = 80;
        }
        featAndIdList = new HsfeFeatArrayList();
        verifyN = new HsfeVerifyN(faceMatch, mThreshold);
        // Bound to the main looper, so every callback posted through it runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper(), this);
        // The engine itself is the lock object for featCacheList.
        listLock = this;
    }

    /**
     * For JPEG input the frame's width and height are overwritten with the resized bitmap's size,
     * so detection coordinates refer to the resized image. The result is -1 whether the frame was
     * queued or dropped; only a failed conversion gives -4.
     */
    private int inputFrame(HSFEFrame frame) {
        int nRet = -1;
        byte[] grayData = null;
        if (frame.format == HSFEImageFormat.HSFE_IMG_FORMAT_GRAY) {
            grayData = frame.imageBuf;
        } else if (frame.format == HSFEImageFormat.HSFE_IMG_FORMAT_JPG) {

            // A JPEG is decoded, resized by ToolUtils, and then converted to gray by the SDK.
            Bitmap bitmap = ToolUtils.resizeImage(BitmapFactory.decodeByteArray(frame.imageBuf, 0, frame.imageBuf.length));
            grayData = faceMatch.HS_GetGrayImage(bitmap);
            if (bitmap != null) {
                frame.width = bitmap.getWidth();
                frame.height = bitmap.getHeight();
                bitmap.recycle();
                bitmap = null;
            }
        } else {
            // Any format other than gray or JPEG is treated as luminance-first data: only the
            // first width*height bytes (the Y plane) are copied. ByteBuffer.get throws if imageBuf
            // is shorter than that.
            grayData = new byte[frame.width * frame.height];
            ByteBuffer buffer = ByteBuffer.wrap(frame.imageBuf);
            buffer.get(grayData);
            buffer.rewind();
        }
        if (grayData == null) {
            return -4;
        }
        // Only one detection runs at a time; a frame that arrives while one is running, or after
        // the pool has been released, is dropped here.
        if (threadService == null || detectWorking) return nRet;

        // Set before submitting and cleared at the end of run, so the next frame waits for this
        // one.
        detectWorking = true;
        FaceProcessThread detectThread = new FaceProcessThread(frame, grayData);
        threadService.execute(detectThread);
        return nRet;
    }

    /**
     * Detects faces in one gray frame, posts the rects to the main thread, keeps the sharpest face
     * frame, and starts feature extraction when the engine is idle.
     */
    class FaceProcessThread implements Runnable {
        HSFEFrame frame = null;
        byte[] grayData = null;
        int nRet = -1;

        public FaceProcessThread(HSFEFrame frame, byte[] grayData) {
            this.frame = frame;
            this.grayData = grayData;
        }

        public void setFrame(HSFEFrame frame, byte[] grayData) {
            this.frame = frame;
            this.grayData = grayData;
        }

        public int getnRet() {
            return nRet;
        }

        @Override
        public void run() {

            // The search region is the whole frame, and the largest allowed face is its shorter
            // side; e.g. 640x480 gives a face size of 80 to 480 with the default faceMinSize.
            Rect rect = new Rect(0, 0, this.frame.width, this.frame.height);
            int[] faceNum = new int[1];
            faceNum[0] = maxFaceNum;
            int faceMaxSize = Math.min(this.frame.width, this.frame.height);
            THIDFaceRect[] innerFaceRect = new THIDFaceRect[maxFaceNum];
            for (int i = 0; i < maxFaceNum; i++) {
                innerFaceRect[i] = new THIDFaceRect();
            }
            // faceNum goes in as the array capacity (5) and comes back as the number of faces
            // found.
            nRet = faceMatch.HS_THIDFaceTracing(grayData, this.frame.width, this.frame.height, rect, mChannelParameters.faceMinSize, faceMaxSize, innerFaceRect, faceNum);
            UtilsLog.d(TAG, "detect faceNum=" + faceNum[0] + "-faceR=" + innerFaceRect[0].toString() + "-frameid=" + this.frame.frameId);
            // Runs on every detected frame, dropping cached features older than three seconds even
            // when no verification is active.
            removeTimeOutData(3000);
            // The same innerFaceRect array is posted to the UI and later kept in the cache frame,
            // so both share its objects.
            if (mProcessCallBack != null) {
                Message msg = mHandler.obtainMessage();
                msg.obj = innerFaceRect;
                msg.arg1 = faceNum[0];
                msg.what = HandlerMessageDetectResult;
                mHandler.sendMessage(msg);
            }
            // Quality is scored only for the first face rect, and that rect is also the one later
            // used for extraction.
            if (faceNum[0] > 0 && nRet == 0) {
                FaceQualityScore qualityScore = new FaceQualityScore();
                rect.left = innerFaceRect[0].left;
                rect.top = innerFaceRect[0].top;
                rect.right = innerFaceRect[0].right;
                rect.bottom = innerFaceRect[0].bottom;
                nRet = faceMatch.HS_GetFaceQualityFast(grayData, this.frame.width, this.frame.height, rect, qualityScore);
                UtilsLog.d(TAG, "sharpness=" + qualityScore.sharpness + "-nRet=" + nRet);
                addQualityCache(innerFaceRect, qualityScore);
            }
            // Starts an extraction only if none is running, the verify thread is not extracting,
            // the frame is not detect-only, and a candidate exists. The sharpest candidate is
            // taken and the rest are discarded.
            if (threadService != null && !startWorking && !verifyLock && !this.frame.isOnlyFaceDetect && qualityCacheList.size() > 0) {
                HSFECacheFrame cacheFrame = qualityCacheList.get(0);
                qualityCacheList.clear();
                startWorking = true;
                FeatUseServerThread thread = new FeatUseServerThread(cacheFrame);
                threadService.execute(thread);
            }

            // Runs only when tracing succeeded with zero faces while a verification has asked for
            // such a frame; the frame is stored once and the flag is cleared.
            if (faceNum[0] == 0 && nRet == 0 && isGetZeroFrame) {
                isGetZeroFrame = false;
                HSFECacheFrame cacheFrame = new HSFECacheFrame();
                cacheFrame.image.imageBuf = this.frame.imageBuf;
                cacheFrame.grayData = grayData;
                cacheFrame.faceRect = innerFaceRect;
                cacheFrame.image.width = this.frame.width;
                cacheFrame.image.height = this.frame.height;
                cacheFrame.frameId = this.frame.frameId;
                scoreIsZeroFrame = cacheFrame;
            }
            this.frame = null;
            // Cleared last, so inputFrame accepts a new frame only after this frame's quality
            // cache and extraction decision are done.
            detectWorking = false;
        }

        /**
         * A new frame becomes the head only if it is sharper than the current head; e.g. sharpness
         * 0.4, then 0.3, then 0.6 leaves [0.6, 0.4], with 0.3 never stored. Older entries stay
         * behind the head until the list is cleared.
         */
        private void addQualityCache(THIDFaceRect[] innerFaceRect, FaceQualityScore qualityScore) {
            if (qualityCacheList.size() > 0) {
                if (qualityScore.sharpness > qualityCacheList.get(0).sharpness) {
                    HSFECacheFrame cacheFrame = new HSFECacheFrame();
                    cacheFrame.image.imageBuf = frame.imageBuf;
                    cacheFrame.grayData = grayData;
                    cacheFrame.faceRect = innerFaceRect;
                    cacheFrame.image.width = frame.width;
                    cacheFrame.image.height = frame.height;
                    cacheFrame.frameId = frame.frameId;
                    cacheFrame.sharpness = qualityScore.sharpness;
                    qualityCacheList.add(0, cacheFrame);
                }
            } else {
                HSFECacheFrame cacheFrame = new HSFECacheFrame();
                cacheFrame.image.imageBuf = frame.imageBuf;
                cacheFrame.grayData = grayData;
                cacheFrame.faceRect = innerFaceRect;
                cacheFrame.image.width = frame.width;
                cacheFrame.image.height = frame.height;
                cacheFrame.frameId = frame.frameId;
                cacheFrame.sharpness = qualityScore.sharpness;
                qualityCacheList.add(0, cacheFrame);
            }

        }
    }

    /**
     * Sets startWorking so no new extraction is queued, then shuts the pool down and drops it;
     * inputFrame then returns -1 until hsfeCreate builds a new pool.
     */
    private void releaseDetectThread() {
        startWorking = true;
        if (threadService != null && !threadService.isShutdown()) {
            threadService.shutdown();
            threadService = null;
        }
    }

    /**
     * Extracts the feature of one cached frame, optionally searches the database with it, and
     * appends it to featCacheList.
     */
    class FeatUseServerThread implements Runnable {

        HSFECacheFrame cacheFrame = null;

        public FeatUseServerThread(HSFECacheFrame frame) {
            cacheFrame = frame;
        }

        public void setFrame(HSFECacheFrame frame) {
            cacheFrame = frame;
        }

        @Override
        public void run() {
            if (cacheFrame != null) {
                // The buffer is sized by the SDK's feature length, and extraction uses only
                // faceRect[0], the face the quality score was taken on.
                byte[] extractFaceFeature = new byte[faceMatch.HS_GetFeatLength()];
                long currentTime = System.currentTimeMillis();
                UtilsLog.d(TAG, "extratFeat -faceR" + cacheFrame.faceRect[0].toString() + "-frameid=" + cacheFrame.frameId);
                int nRet = faceMatch.HS_ExtractFeat(cacheFrame.grayData, cacheFrame.image.width, cacheFrame.image.height, cacheFrame.faceRect[0], extractFaceFeature);
                if (nRet == 0) {
                    UtilsLog.d(TAG, "feat time=" + (System.currentTimeMillis() - currentTime));
                    if (mInfoCallBack != null) {
                        HSFEFeatTime feTime = new HSFEFeatTime();
                        feTime.frameId = cacheFrame.frameId;
                        feTime.timems = (int) (System.currentTimeMillis() - currentTime);
                        // Array clone copies the references to the rect objects, so the callback
                        // gets a new array holding the same rects.
                        feTime.faceRect = cacheFrame.faceRect.clone();
                        mInfoCallBack.onExFeattime(feTime);
                    }
                    // createTime is set after extraction, so removeTimeOutData measures age from
                    // when the feature became ready.
                    cacheFrame.createTime = System.currentTimeMillis();
                    cacheFrame.feat = extractFaceFeature;
                    // In channel mode 2 with a non-empty database, the feature is also sent to the
                    // 1:N matcher, whose results come back through matchResult.
                    if (mChannelParameters.channelMode == 2 && featAndIdList != null && featAndIdList.getFeatSize() > 0) {
                        verifyN.send2VerifyN(cacheFrame, featAndIdList, mThreshold);
                    }

                    // Must run before the add: if the face no longer matches most cached features,
                    // the cache is emptied and the new feature starts a fresh list instead of
                    // being mixed with another person's.
                    clearDifferentData(extractFaceFeature);
                    featCacheList.add(cacheFrame);

                } else {
                    Log.e(TAG, "intputframe extract feat error nRet=" + nRet);
                }
            }
            // Reset on every path, including a failed extraction or a null frame, so detection can
            // queue the next extraction.
            startWorking = false;
        }
    }

    /**
     * Compares the new feature against a snapshot of the cached ones and clears the cache when
     * fewer than half score above topThreshold. With 4 cached features, 1 high score gives 1 < 2
     * and clears; 2 high scores keeps them.
     */
    private void clearDifferentData(byte[] feat) {
        int len;
        float[] score = null;
        byte[][] fArr;
        // Only the feature references are copied under the lock; the slower SDK comparison runs
        // outside it, so the verify thread is not blocked.
        synchronized (listLock) {
            len = featCacheList.size();
            if (len == 0) return;
            fArr = new byte[len][];
            for (int i = 0; i < featCacheList.size(); i++) {
                if (i < featCacheList.size()) {
                    fArr[i] = featCacheList.get(i).feat;
                }
            }
        }
        score = new float[len];
        faceMatch.HS_OneFeatVerifyNFeat(feat, fArr, score);
        int count = 0;
        for (float s : score) {
            if (s > mThreshold.topThreshold) count++;
        }
        // len * 0.5 is a double, so an odd count such as 3 needs at least 2 high scores (2 < 1.5
        // is false) to keep the cache.
        if (count < len * 0.5) {
            clearCacheFrame("different");
        }
    }

    /**
     * Removes expired features from the head and stops at the first fresh one, which is correct
     * because entries are appended in createTime order. E.g. with timeOut 3000, ages 3500, 3200
     * and 1000 remove the first two.
     */
    private void removeTimeOutData(int timeOut) {
        synchronized (listLock) {
            for (int i = 0; i < featCacheList.size(); i++) {
                HSFECacheFrame hf = featCacheList.get(i);
                if (hf != null) {
                    int age = (int) (System.currentTimeMillis() - hf.createTime);
                    // After a removal the index steps back, so the element that moved into slot i
                    // is checked next.
                    if (age > timeOut) {
                        featCacheList.remove(i);
                        i--;
                    } else {
                        break;
                    }
                }
            }
        }
    }

    private void clearCacheFrame(String tag) {
        UtilsLog.d(TAG, "clear-" + tag);
        synchronized (listLock) {
            featCacheList.clear();
        }
    }

    /**
     * isVerifying is claimed before validation and released on each early return; isGetZeroFrame
     * stays set even when the input is rejected.
     */
    private int inputVerifyData(HSFEVerifyInputData inputData) {
        int nRet = -1;
        if (isVerifying) return nRet;
        isVerifying = true;
        // Asks the detection thread to capture the next frame with no face, replacing any one
        // stored by an earlier verification.
        isGetZeroFrame = true;
        scoreIsZeroFrame = null;
        // The start time for verifyTime in the final result, so it includes conversion, detection
        // and extraction.
        final long curTime = System.currentTimeMillis();
        if (inputData.image ==null){
            isVerifying = false;
            return -4;
        }
        if (inputData.image.imageBuf == null || inputData.image.width == 0 || inputData.image.height == 0) {
            isVerifying = false;
            return -4;
        }
        byte[] gray = null;
        if (inputData.image.format == HSFEImageFormat.HSFE_IMG_FORMAT_GRAY) {
            gray = inputData.image.imageBuf;
        } else if (inputData.image.format == HSFEImageFormat.HSFE_IMG_FORMAT_JPG) {

            Bitmap bitmap = ToolUtils.resizeImage(BitmapFactory.decodeByteArray(inputData.image.imageBuf, 0, inputData.image.imageBuf.length));
            gray = faceMatch.HS_GetGrayImage(bitmap);
            if (bitmap != null) {
                inputData.image.width = bitmap.getWidth();
                inputData.image.height = bitmap.getHeight();
                bitmap.recycle();
                bitmap = null;
            }
        } else if (inputData.image.format == HSFEImageFormat.HSFE_IMG_FORMAT_YUV) {
            // YUV input keeps only its Y plane; formats other than gray, JPEG and YUV leave gray
            // null and return -4 below.
            gray = new byte[inputData.image.width * inputData.image.height];
            ByteBuffer buffer = ByteBuffer.wrap(inputData.image.imageBuf);
            buffer.get(gray);
            buffer.rewind();
        }

        if (gray == null) {
            isVerifying = false;
            return -4;
        }
        // Runs on a new dedicated thread rather than the pool, so verification is not queued
        // behind detection and extraction tasks.
        VerifyDataThread verifyThread = new VerifyDataThread(inputData, gray, curTime);
        new Thread(verifyThread).start();
        return 0;
    }

    /**
     * Finds one face in the reference image, extracts its feature and scores it against frame
     * features, posting a pass or fail result.
     */
    class VerifyDataThread implements Runnable {

        HSFEVerifyInputData mInputData;
        byte[] mGray;
        int nRet = -1;
        long curTime;

        public VerifyDataThread(HSFEVerifyInputData inputData, byte[] gray, long currentTime) {
            mInputData = inputData;
            mGray = gray;
            curTime = currentTime;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            UtilsLog.e(TAG, Thread.currentThread().getName() + "--线程VerifyDataThread");
            Rect rect = new Rect(0, 0, mInputData.image.width, mInputData.image.height);
            THIDFaceRect[] faceRect = new THIDFaceRect[1];
            faceRect[0] = new THIDFaceRect();
            int[] faceNum = new int[1];
            faceNum[0] = 1;
            // The smallest searched face is 60 pixels, or 40 for images narrower than 200; the
            // largest is the image height.
            int faceMinSize = 60;
            if (mInputData.image.width < 200) {
                faceMinSize = 40;
            }
            nRet = faceMatch.HS_THIDFaceTracing(mGray, mInputData.image.width, mInputData.image.height, rect, faceMinSize, mInputData.image.height, faceRect, faceNum);
            // If the first pass finds nothing, detection is retried with three quarters of the
            // minimum size: 60 becomes 45 and 40 becomes 30.
            if (nRet == 0 && faceNum[0] == 0) {
                Log.e(TAG, "HS_FaceDetect no face and try again 3/4 -size=" + faceMinSize * 3 / 4);
                faceNum[0] = 1;
                nRet = faceMatch.HS_THIDFaceTracing(mGray, mInputData.image.width, mInputData.image.height, rect, faceMinSize * 3 / 4, mInputData.image.height, faceRect, faceNum);
            }
            // Runs only after both detection passes succeed with zero faces.
            if (nRet == 0 && faceNum[0] == 0) {
                // 102x126 images are ID card photos: fall back to a fixed face rect
                if (mInputData.image.width == 102 && mInputData.image.height == 126) {
                    Log.e(TAG, "verify id card  no face and setting facerect ");
                    faceNum[0] = 1;
                    faceRect[0].left = 20;
                    faceRect[0].top = 38;
                    faceRect[0].right = 80;
                    faceRect[0].bottom = 98;
                }
            }
            UtilsLog.d(TAG, "verify faceNum=" + faceNum[0] + "-nRet=" + nRet);
            if (faceNum[0] > 0 && nRet == 0) {
                byte[] extractFaceFeature = new byte[faceMatch.HS_GetFeatLength()];
                // While set, the detection thread starts no frame extraction, so the reference
                // extraction does not compete with one that would start now.
                verifyLock = true;
                long exTime = System.currentTimeMillis();
                nRet = faceMatch.HS_ExtractFeat(mGray, mInputData.image.width, mInputData.image.height, faceRect[0], extractFaceFeature);
                verifyLock = false;
                UtilsLog.d(TAG, "verify HS_ExtratFeat=" + nRet + "-time=" + (System.currentTimeMillis() - exTime));
                if (mInfoCallBack != null) {
                    HSFEFeatTime feTime = new HSFEFeatTime();
                    feTime.frameId = mInputData.dataId;
                    feTime.timems = (int) (System.currentTimeMillis() - exTime);
                    // The caller's array is passed directly here, not a clone.
                    feTime.faceRect = faceRect;
                    feTime.note = mInputData.note;
                    mInfoCallBack.onExFeattime(feTime);
                }
                if (nRet == 0) {
                    verify(curTime, extractFaceFeature);
                } else {
                    // isVerifying is released before the failure is posted, so a new request can
                    // start at once.
                    isVerifying = false;
                    Log.e(TAG, "inputVerifyData extract feat error nRet=" + nRet);
                    showFailVerify("nofeat");
                }
            } else {
                isVerifying = false;
                showFailVerify("noface");
            }
        }

        /**
         * Posts a failed result with score 0 and the given reason; nothing is posted when no
         * process callback is set.
         */
        private void showFailVerify(String note) {
            if (mProcessCallBack != null) {
                HSFEVerifyResult vResult = new HSFEVerifyResult();
                vResult.pass = false;
                vResult.note = note;
                vResult.score = 0;
                Message msg = mHandler.obtainMessage();
                msg.obj = vResult;
                msg.what = HandlerMessageVerifyResult;
                mHandler.sendMessage(msg);
            }
        }


        /**
         * Adds weight and reject weight over the features already cached, then consumes features
         * that arrive later, until a decision is reached or timeOutMs passes. With thresholds
         * 0.7/0.5, one score of 0.72 passes at once; scores of 0.62 and 0.55 give 2 + 1 = 3 and
         * also pass.
         */
        private void verify(long curTime, byte[] extractFaceFeature) {
            // Only score[0] is read after each SDK comparison.
            float[] score = new float[2];
            int weight = 0;
            int rejectWeight = 0;
            float maxScore = 0;
            HSFEVerifyResult verifyResult = new HSFEVerifyResult();
            HSFEImage maxScoreImage = null;
            UtilsLog.d(TAG, "feat pollliset = " + featCacheList.size());
            // The first pass scores every feature cached before the request, including ones from
            // shortly before it.
            synchronized (listLock) {
                for (int i = 0; i < featCacheList.size(); i++) {
                    HSFECacheFrame verifyFrame = featCacheList.get(i);
                    nRet = faceMatch.HS_FeatVerifyFeat(extractFaceFeature, verifyFrame.feat, score);
                    if (mInfoCallBack != null) {
                        HSFEVerifyResult result = new HSFEVerifyResult();
                        result.faceId = mInputData.dataId;
                        result.frameId = verifyFrame.frameId;
                        result.score = score[0];
                        mInfoCallBack.onVerify(result);
                    }
                    UtilsLog.d(TAG, "score=" + score[0] + "frameId=" + verifyFrame.frameId);
                    weight += computeThreshold(score[0]);
                    rejectWeight += computeRejectThreshold(score[0]);
                    if (score[0] > maxScore) {
                        maxScore = score[0];
                        maxScoreImage = verifyFrame.image;
                        verifyResult.faceRect = verifyFrame.faceRect;
                        verifyResult.frameId = verifyFrame.frameId;
                    }
                }
            }
            // Empties the cache, so the loop below sees only features extracted after the first
            // pass.
            clearCacheFrame("verify1");
            long startTime = System.currentTimeMillis();
            // The condition is true only while weight < 3 and rejectWeight > -3; a pass or a
            // reject ends it, and so does the timeout checked inside.
            while ((weight < 3 || rejectWeight > -3) && weight < 3 && rejectWeight > -3) {
                // Waits 30 ms when no new feature has arrived, so the loop does not spin while the
                // detection thread works.
                if (featCacheList.size() == 0) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    UtilsLog.d(TAG, "verify sleep");
                }
                long endTime = System.currentTimeMillis();
                // The timeout is counted from the end of the first pass, not from the original
                // request.
                if ((endTime - startTime) > mInputData.timeOutMs) break;

                synchronized (listLock) {
                    if (featCacheList.size() > 0) {
                        faceMatch.HS_FeatVerifyFeat(extractFaceFeature, featCacheList.get(0).feat, score);
                        if (mInfoCallBack != null) {
                            HSFEVerifyResult result = new HSFEVerifyResult();
                            result.faceId = mInputData.dataId;
                            result.frameId = featCacheList.get(0).frameId;
                            result.note = "time verify";
                            result.score = score[0];
                            mInfoCallBack.onVerify(result);
                        }
                        if (score[0] > maxScore) {
                            maxScore = score[0];
                            maxScoreImage = featCacheList.get(0).image;
                            verifyResult.faceRect = featCacheList.get(0).faceRect;
                            verifyResult.frameId = featCacheList.get(0).frameId;
                        }
                        UtilsLog.d(TAG, "time out score=" + score[0] + "--frameId=" + verifyResult.frameId);

                        // Each feature is scored once and then removed, so the head is always an
                        // unseen feature.
                        featCacheList.remove(0);
                        weight += computeThreshold(score[0]);
                        rejectWeight += computeRejectThreshold(score[0]);
                    }
                }
            }
            UtilsLog.d(TAG, "verify weight=" + weight + "--rejectWieght=" + rejectWeight);
            if (mProcessCallBack != null) {

                // A pass needs an accumulated weight of 3 or more; a reject or timeout leaves pass
                // false.
                if (weight >= 3) {
                    verifyResult.pass = true;
                }
                verifyResult.score = maxScore;
                // A failing score at or above bottomThreshold is mapped to just below it. E.g.
                // bottom 0.5 and max 0.65 give 0.49 + 0.0065 = 0.4965, so a failed result never
                // reports a score at the bottom threshold.
                if (!verifyResult.pass && maxScore >= mThreshold.bottomThreshold) {
                    verifyResult.score = mThreshold.bottomThreshold - 0.01f + maxScore / 100;
                }
                verifyResult.verifyTime = (int) (System.currentTimeMillis() - curTime);
                verifyResult.note = "result";
                verifyResult.image = maxScoreImage;
                // With a score of 0 and a stored no-face frame, that frame is reported instead, so
                // the result still carries an image of what the camera saw.
                if (verifyResult.score == 0 && scoreIsZeroFrame != null) {
                    verifyResult.image = scoreIsZeroFrame.image;
                    verifyResult.faceRect = scoreIsZeroFrame.faceRect;
                    verifyResult.frameId = scoreIsZeroFrame.frameId;
                }
                Message msg = mHandler.obtainMessage();
                msg.obj = verifyResult;
                msg.what = HandlerMessageVerifyResult;
                mHandler.sendMessage(msg);
                if (verifyResult.faceRect != null) {
                    UtilsLog.d(TAG, "verify -facerect=" + verifyResult.faceRect[0].toString() + "--frameId=" + verifyResult.frameId);
                }
            }
            // Runs whether or not a result was posted, so the next request is accepted.
            isVerifying = false;
            // Clears features that arrived during the loop, so the next verification compares only
            // newer frames.
            clearCacheFrame("verify2");

        }
    }

    /**
     * Turns one score into a pass weight, with the midpoint of top and bottom splitting the band
     * between them. With 0.7/0.5, the midpoint is 0.6: scores of 0.7 or more give 3, 0.6 to 0.7
     * give 2, 0.5 to 0.6 give 1, and lower scores give 0.
     */
    private int computeThreshold(float score) {

        int nRet = 0;
        float midThreshold = (mThreshold.topThreshold + mThreshold.bottomThreshold) / 2;

        if (score >= mThreshold.topThreshold) {
            nRet = 3;
        } else if (score < mThreshold.topThreshold && score >= midThreshold) {
            nRet = 2;
        } else if (score < midThreshold && score >= mThreshold.bottomThreshold) {
            nRet = 1;
        } else {
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Turns one score into a negative reject weight, only when rejection is enabled; otherwise it
     * is 0, and verify ends only on a pass or timeout. With rejectTop 0.2, rejectBottom 0.4
     * (midpoint 0.3) and bottomThreshold 0.5: 0.15 gives -3, 0.25 gives -2, 0.35 gives -1 and 0.55
     * gives 0.
     */
    private int computeRejectThreshold(float score) {
        int nRet = 0;
        if (mThreshold.enableReject) {
            float midThreshold = (mThreshold.rejectTopThreshold + mThreshold.rejectBottomThreshold) / 2;

            if (score <= mThreshold.rejectTopThreshold) {
                nRet = -3;
            } else if (score > mThreshold.rejectTopThreshold && score <= midThreshold) {
                nRet = -2;
            } else if (score > midThreshold && score <= mThreshold.bottomThreshold) {
                // The upper edge of the -1 band is the acceptance bottomThreshold, not
                // rejectBottomThreshold.
                nRet = -1;
            }
        }
        return nRet;
    }

    /**
     * Returns one score per entry of feats, in the same order, filled by a single SDK call.
     */
    private float[] verifyFaceFeat(byte[] feat, byte[][] feats) {
        float[] scores = new float[feats.length];
        faceMatch.HS_OneFeatVerifyNFeat(feat, feats, scores);
        return scores;
    }

    /**
     * Gray and YUV buffers go to VerifyHelper with their stated size; any other format is decoded
     * as a bitmap at full size with no resize, and null is returned when extraction fails.
     */
    private byte[] extractFeat(HSFEImage image) {
        if (image.format == HSFEImageFormat.HSFE_IMG_FORMAT_GRAY || image.format == HSFEImageFormat.HSFE_IMG_FORMAT_YUV) {
            return VerifyHelper.extractFeat(faceMatch, image.imageBuf, image.width, image.height);
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(image.imageBuf, 0, image.imageBuf.length);
            byte feat[] = new byte[faceMatch.HS_GetFeatLength()];
            int nRet = faceMatch.HS_ExtractFeat(bitmap, feat);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            if (nRet == 0) {
                return feat;
            }
            Log.e(TAG, "extract feat error ,error code =" + nRet);
            return null;
        }
    }

    /**
     * Runs on the main looper and sends each message type to its callback; a callback cleared
     * after posting means the message is ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case HandlerMessageDetectResult:
                if (mProcessCallBack != null) {
                    mProcessCallBack.onDetectResult((THIDFaceRect[]) msg.obj, msg.arg1);
                }
                break;
            case HandlerMessageVerifyResult:
                if (mProcessCallBack != null) {
                    mProcessCallBack.onVerifyResult((HSFEVerifyResult) msg.obj);
                }
                break;
            case HandlerMessageMatchResult:
                if (mMatchCallback != null) {
                    mMatchCallback.matchResult((HsfeMatchResult) msg.obj);
                }
                break;
        }
        // Returning false lets the Handler's own handleMessage also see the message.
        return false;
    }

    /**
     * @param context
     *            : 上下文
     * @return 错误码: 成功返回码为0; 失败返回负数错误码
     */
    public int hsfeCreate(Context context) {
        // Uses the app's external files directory "sdkdata" for both the SDK data and the license
        // file inside it.
        String sdkDataPath = context.getExternalFilesDir("sdkdata").getAbsolutePath();
        return hsfeCreate(context, sdkDataPath, sdkDataPath + "/faceidsdk.lic");
    }

    /**
     * @param context   : 上下文
     * @param sdkPath   : 数据包存放的目录
     * @param licensePath : 授权文件路径
     * @return 结果码: 成功返回码为0; 失败返回负数错误码
     */
    public int hsfeCreate(Context context, String sdkPath, String licensePath) {
        int nRet = 0;
        // Restores defaults only when they are missing, so thresholds and channel parameters set
        // before this call are kept.
        if (mThreshold == null) {
            mThreshold = new HSFEThreshold();
            mThreshold.topThreshold = 0.7f;
            mThreshold.bottomThreshold = 0.5f;
        }
        if (mChannelParameters == null) {
            mChannelParameters = new HSFEChannelParameters();
            mChannelParameters.faceMinSize = 80;
        }
        // Undoes the flag set by releaseDetectThread, so extraction can start again after a
        // destroy and a re-create.
        startWorking = false;
        if(faceMatch == null) faceMatch = new FaceMatchWrapper(SDKVersion.V811.ordinal());
        // Rebuilds the pool that hsfeDestory shut down, using the same core-count rule as the
        // constructor.
        if (threadService == null) {
            int poolSize = Runtime.getRuntime().availableProcessors() >= 6 ? 4 : 2;
            threadService = Executors.newFixedThreadPool(poolSize);
        }
        if (verifyN == null) {
            verifyN = new HsfeVerifyN(faceMatch, mThreshold);
        } else {
            // An existing matcher released by hsfeDestory is restarted instead of being replaced.
            verifyN.startVerifyN();
        }
        if (featAndIdList == null) {
            featAndIdList = new HsfeFeatArrayList();
        }
        nRet = faceMatch.HS_CopyAssetsFile(context, "sdkdata", sdkPath);
        // Overwrites the asset-copy result, so only the SDK init code is returned.
        nRet = faceMatch.HS_InitSDK(sdkPath, licensePath, context);
        if (nRet != 0) {
            Log.e(TAG, "HISING engine create fail nRet=" + nRet);
        }
        return nRet;
    }

    /**
     * @return 结果码: 成功返回码为0; 失败返回负数错误码
     */
    public int hsfeDestory() {
        // Stops new detection and extraction tasks, releases the 1:N matcher and then
        // uninitializes the SDK; faceMatch itself is kept for a later hsfeCreate.
        releaseDetectThread();
        if (verifyN != null) {
            verifyN.releaseVerifyN();
        }

        UtilsLog.d(TAG, "hsfeDestory");
        return faceMatch.HS_UnInitSDK();
    }

    /**
     * 增加通道 一般用于增加视频流的通道
     *
     * @param parameters ：引擎启动需要传入的参数包括最小人脸和验证模式等 {@link HSFEChannelParameters}
     * @return 成功返回码为 0;当最小人脸探测尺寸小于20时 一般会抛出异常 ；其他为失败
     */
    public int hsfeAddChannel(HSFEChannelParameters parameters) {
        // Replaces the whole parameter object, including channelMode, which decides whether
        // extracted features are also sent to 1:N search.
        if (parameters == null) {
            throw new IllegalArgumentException("hsfeAddChannel parameters==null");
        }
        if (parameters.faceMinSize < 20) {
            throw new IllegalArgumentException("faceMinSize is to small, must set is >=20");
        }
        this.mChannelParameters = parameters;
        return 0;
    }

    /**
     * 一般用于设置相似度阈值 ；
     *
     * @param threshold	{@link HSFEThreshold}
     * @return  成功返回0; 参数无效时抛出异常
     */
    public int hsfeSetThresold(HSFEThreshold threshold) {
        if (threshold == null) {
            throw new IllegalArgumentException("threshold==null");
        }
        // Both thresholds must lie in [0, 1) with top strictly above bottom; e.g. 0.7/0.5 is
        // accepted, while 0.5/0.5 and 1.0/0.5 throw.
        if (threshold.topThreshold < 0 || threshold.topThreshold >= 1 || threshold.bottomThreshold < 0 || threshold.bottomThreshold >= 1) {
            throw new IllegalArgumentException("topThreshold or bottomThreshold <0 or >1");
        } else if (threshold.topThreshold <= threshold.bottomThreshold) {
            throw new IllegalArgumentException("error topThreshold < bottomThreshold");
        }
        // The new object is used by every later weight computation and each later 1:N send.
        this.mThreshold = threshold;
        return 0;
    }

    /**
     * @param frame    : 输入一帧的图片或视频流的图像
     * @return 结果码: 成功返回码为0; 失败返回负数错误码
     */
    public int hsfeInputFrame(HSFEFrame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("hsfeInputFrame frame is null !");
        }
        if (frame.imageBuf == null) {
            throw new IllegalArgumentException("hsfeInputFrame frame.imageBuf==null");
        }
        // Width and height must both exceed 10; a value of exactly 10 is rejected.
        if (frame.width <= 10) {
            throw new IllegalArgumentException("frame width <10");
        }
        if (frame.height <= 10) {
            throw new IllegalArgumentException("frame height <10");
        }
        return inputFrame(frame);
    }

    /**
     * @param inputData:需要验证的图片
     * @return 结果码: 成功返回码为0; 失败返回负数错误码
     */
    public int hsfeInputVerifyData(HSFEVerifyInputData inputData) {
        if (inputData == null) {
            throw new IllegalArgumentException("inputData==null !");
        }
        // A null image is let through here and turned into -4 by inputVerifyData.
        if (inputData.image != null && inputData.image.imageBuf == null) {
            throw new IllegalArgumentException("verify inputData imageBuf==null!");
        }
        return inputVerifyData(inputData);
    }

    /**
     * 回调处理,检测到人脸和比对成功的各种回调
     *
     * @param callBack:用户自定义回调
     */
    public void hsfeSetProcessFaceCallBack(HSProcessFaceCallBack callBack) {
        // A null callback is ignored, so a set callback cannot be removed through this method.
        if (callBack != null) {
            mProcessCallBack = callBack;
        }

    }

    /**
     * 获取每一帧比对的相似度分数信息和每一帧比对耗时
     * @param callBack :每帧比对和比对时间的回调
     */
    public void setVerifyInfoCallBack(HSVerifyInfoCallBack callBack) {
        if (callBack != null) {
            mInfoCallBack = callBack;
        }
    }

    @Override
    public void setMatchCallback(HsfeMatchCallback callback) {
        // Makes the engine the matcher's listener, so 1:N results travel through matchResult to
        // the main thread before reaching the caller's callback; nothing is wired when verifyN is
        // null.
        if (callback != null) {
            this.mMatchCallback = callback;
            if (verifyN != null) {
                verifyN.setOnMatchCallback(this);
            }
        }
    }

    /**
     * 提取人脸特征
     *
     * @param image:提取的图片
     * @return 特征数据
     */
    public byte[] hsfeExtractFaceFeature(HSFEImage image) {
        if (image == null) {
            throw new IllegalArgumentException(" image is null !");
        }
        if (image.imageBuf == null) {
            throw new IllegalArgumentException(" image imageBuf is null");
        }
        if (image.width <= 0 || image.height <= 0) {
            throw new IllegalArgumentException("image width or height <=0");
        }

        return extractFeat(image);
    }

    /**
     * 人脸特征比较
     *
     * @param subFeature :需要比对的特征值
     * @param obFeatures :比对对象的集合
     * @return 返回与obFeatures中所有比对对象的比对分数
     */
    public float[] hsfeVerifyFaceFeature(byte[] subFeature, byte[][] obFeatures) {
        // Returns null for null input, and otherwise one score per entry of obFeatures.
        if (subFeature == null || obFeatures == null) return null;
        return verifyFaceFeat(subFeature, obFeatures);
    }


    /**
     * 增加一个特征值到数据库
     *
     * @param feat 要添加特征{@link HsfeFeature}
     * @return 成功返回0; 失败返回负数错误码
     */
    public int hsfeAddFeatureToDb(HsfeFeature feat) {
        // Returns -4 for missing data, -5 when VerifyHelper rejects the feature, and -6 without a
        // database.
        if (feat == null) return -4;
        if (feat.feat == null) return -4;
        if (featAndIdList != null) {
            if (!VerifyHelper.isValidFeat(faceMatch, feat.feat)) {
                return -5;
            }

            // Looks up the person id; when it is already present, its index is passed to the
            // two-argument add rather than appending.
            int index = featAndIdList.indexOf(feat.persionId);
            if (index == -1) {
                featAndIdList.add(feat);
            } else {
                featAndIdList.add(index, feat);
            }
            UtilsLog.i(TAG, "feat arr len:" + featAndIdList.getFeatSize() + "--id len:" + featAndIdList.getIdSize());
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
            return -6;
        }
        return 0;
    }

    /**
     * Like hsfeAddFeatureToDb, but always appends without looking up the person id.
     */
    private int add2db(HsfeFeature feat) {
        if (feat == null) return -4;
        if (feat.feat == null) return -4;
        if (featAndIdList != null) {
            if (!VerifyHelper.isValidFeat(faceMatch, feat.feat)) {
                return -5;
            }
            featAndIdList.add(feat);
            UtilsLog.i(TAG, "feat arr len:" + featAndIdList.getFeatSize() + "--id len:" + featAndIdList.getIdSize());
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
            return -6;
        }
        return 0;
    }

    /**
     * 从数据库中根据人的id删除对应的特征
     *
     * @param personId : 要删除的人的ID
     * @return 成功返回0; 失败返回负数错误码
     */
    public int hsfeRemoveFeatureById(int personId) {
        if (featAndIdList != null) {

            // Indices are sorted in descending order so that each removal does not shift the
            // indices still to be removed; e.g. [2, 5] removes 5 and then 2.
            ArrayList<Integer> list = featAndIdList.indexOfAll(personId);
            // -9 means no feature is stored under this id.
            if (list.size() == 0) return -9;
            if (list.size() > 1) {
                Collections.sort(list);
                Collections.reverse(list);
            }
            for (int i = 0; i < list.size(); i++) {
                featAndIdList.remove(list.get(i).intValue());
            }
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
            return -6;
        }
        return 0;
    }

    /**
     * 清空数据库的所有特征
     *
     */
    public void hsfeClearDb() {
        if (featAndIdList != null) {
            featAndIdList.clear();
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
        }
    }

    /**
     * 获取数据库中有效特征的个数
     *
     * @return 特征个数
     */
    public int hsfeGetDbSize() {
        // Reports the feature count of the shared static database, so it counts additions made
        // through any engine instance.
        if (featAndIdList != null) {
            return featAndIdList.getFeatSize();
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
        }
        return 0;
    }

    /**
     * 获取SDK版本号
     *
     * @return SDK版本号
     */
    public String hsfeGetVersion() {
        // A fixed string, separate from the SDK version chosen in the constructor.
        return "3.1.0.0-816LAA";
    }

    @Override
    public void matchResult(HsfeMatchResult matchResult) {
        // Called by verifyN off the main thread and forwarded to the main looper; matches are
        // dropped when no callback is set.
        if (mMatchCallback != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = matchResult;
            msg.what = HandlerMessageMatchResult;
            mHandler.sendMessage(msg);
        }
    }
}

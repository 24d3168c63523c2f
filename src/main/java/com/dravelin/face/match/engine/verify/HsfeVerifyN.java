package com.dravelin.face.match.engine.verify;

import android.util.Log;

import com.GALDETOR.FaceSDK.FaceMatchWrapper;
import com.dravelin.face.match.engine.db.HsfeFeatArrayList;
import com.dravelin.face.match.engine.model.HSFECacheFrame;
import com.dravelin.face.match.engine.model.HSFEThreshold;
import com.dravelin.face.match.engine.model.HsfeMatchResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The 1:N worker: on its own thread it scores each live feature sent to it against every enrolled
 * feature. The best person's scores are weighed as verify() weighs its scores; the weight adds up
 * while the same person stays best, and at 3 that person is reported and the weight starts over.
 */
public class HsfeVerifyN {
    private static final String TAG = "HsfeVerifyN";

    private final FaceMatchWrapper faceMatch;
    private HSFEThreshold mThreshold;
    private HsfeMatchCallback mCallback;
    private ExecutorService worker;
    private int weightId;
    private int weight;

    public HsfeVerifyN(FaceMatchWrapper faceMatch, HSFEThreshold threshold) {
        this.faceMatch = faceMatch;
        this.mThreshold = threshold;
    }

    public void setOnMatchCallback(HsfeMatchCallback callback) {
        mCallback = callback;
    }

    public synchronized void startVerifyN() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void releaseVerifyN() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    /**
     * Queues the live feature with the store's features as they are now; nothing is queued while
     * the worker is stopped.
     */
    public synchronized void send2VerifyN(final HSFECacheFrame frame, HsfeFeatArrayList store, HSFEThreshold threshold) {
        if (worker == null) return;
        mThreshold = threshold;
        final byte[][] feats;
        final int[] ids;
        synchronized (store) {
            feats = store.getFeats();
            ids = store.getIds();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                verifyN(frame, feats, ids);
            }
        });
    }

    private void verifyN(HSFECacheFrame frame, byte[][] feats, int[] ids) {
        if (feats.length == 0) return;
        float[] scores = new float[feats.length];
        int nRet = faceMatch.HS_OneFeatVerifyNFeat(frame.feat, feats, scores);
        if (nRet != 0) {
            Log.e(TAG, "verifyN error nRet=" + nRet);
            return;
        }
        int best = 0;
        for (int i = 1; i < scores.length; i++) {
            if (scores[i] > scores[best]) best = i;
        }
        if (ids[best] != weightId) {
            weightId = ids[best];
            weight = 0;
        }
        weight += VerifyHelper.computeThreshold(scores[best], mThreshold);
        if (weight >= 3) {
            weight = 0;
            HsfeMatchResult result = new HsfeMatchResult();
            result.persionId = ids[best];
            result.score = scores[best];
            result.frameId = frame.frameId;
            if (mCallback != null) mCallback.matchResult(result);
        }
    }
}

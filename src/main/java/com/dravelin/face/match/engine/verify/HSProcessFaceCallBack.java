package com.dravelin.face.match.engine.verify;

import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.face.match.engine.model.HSFEVerifyResult;

/**
 * Called on the main looper.
 */
public interface HSProcessFaceCallBack {
    /** The boxes found in one live frame; the first faceNum entries hold faces. */
    void onDetectResult(THIDFaceRect[] faceRects, int faceNum);

    /** The verdict on a photo given to hsfeInputVerifyData. */
    void onVerifyResult(HSFEVerifyResult result);
}

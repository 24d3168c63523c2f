package com.dravelin.face.match.engine.verify;

import com.dravelin.face.match.engine.model.HSFEFeatTime;
import com.dravelin.face.match.engine.model.HSFEVerifyResult;

/**
 * Called on the engine's worker threads.
 */
public interface HSVerifyInfoCallBack {
    /** Each feature extraction, with its time. */
    void onExFeattime(HSFEFeatTime featTime);

    /** Each score of the photo against one live feature. */
    void onVerify(HSFEVerifyResult result);
}

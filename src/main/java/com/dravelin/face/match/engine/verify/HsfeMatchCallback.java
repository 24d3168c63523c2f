/*
 * Receives the person HsfeVerifyN reports once its weight reaches 3.
 */
package com.dravelin.face.match.engine.verify;

import com.dravelin.face.match.engine.model.HsfeMatchResult;

public interface HsfeMatchCallback {
    void matchResult(HsfeMatchResult matchResult);
}

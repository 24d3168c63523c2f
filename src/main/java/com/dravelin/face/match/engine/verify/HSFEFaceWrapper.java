package com.dravelin.face.match.engine.verify;

public interface HSFEFaceWrapper {
    /** The callback that receives each 1:N identification. */
    void setMatchCallback(HsfeMatchCallback callback);
}

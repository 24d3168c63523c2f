/*
 * One verdict or score, with the live frame, face boxes and photo it concerns.
 */
package com.dravelin.face.match.engine.model;

import com.GALDETOR.FaceSDK.THIDFaceRect;

public class HSFEVerifyResult {
    public boolean pass;
    public float score;
    public String note;
    public int faceId;
    public int frameId;
    public THIDFaceRect[] faceRect;
    public HSFEImage image;
    public int verifyTime;
}

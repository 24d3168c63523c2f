package com.dravelin.face.match.engine.model;

import com.GALDETOR.FaceSDK.THIDFaceRect;

/**
 * A detected live frame kept for extraction, and then with its feature for verification.
 */
public class HSFECacheFrame {
    public final HSFEImage image = new HSFEImage();
    public byte[] grayData;
    public THIDFaceRect[] faceRect;
    public int frameId;
    public float sharpness;
    public long createTime;
    public byte[] feat;
}

package com.dravelin.face.match.engine.model;

import com.GALDETOR.FaceSDK.THIDFaceRect;

/**
 * How long one feature extraction took, and for which frame and face.
 */
public class HSFEFeatTime {
    public int frameId;
    public int timems;
    public THIDFaceRect[] faceRect;
    public String note;
}

package com.GALDETOR.FaceSDK;

/**
 * A face box in image pixels, with the tracking id the engine gives it.
 */
public class THIDFaceRect {
    public int trackid;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public float confidence;

    @Override
    public String toString() {
        return "[" + trackid + ": " + left + "," + top + "," + right + "," + bottom + "]";
    }
}

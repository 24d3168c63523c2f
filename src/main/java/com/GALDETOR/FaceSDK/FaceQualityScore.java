package com.GALDETOR.FaceSDK;

/**
 * Quality scores of one face; float2QualityScore fills it from the engine's slots.
 */
public class FaceQualityScore extends FaceDetect.THIDFaceQualityScore {
    public int mouthClosed;
}

package com.GALDETOR.FaceSDK;

/**
 * The engine versions; each ordinal is the SDKUsed code that FaceMatchWrapper dispatches on.
 */
public enum SDKVersion {
    V72_Small, V72_Big, V731, V811
}

package com.dravelin.face.match.engine.model;

/**
 * One frame of a live stream; a detect-only frame gives face boxes but no feature.
 */
public class HSFEFrame extends HSFEImage {
    public int frameId;
    public boolean isOnlyFaceDetect;
}

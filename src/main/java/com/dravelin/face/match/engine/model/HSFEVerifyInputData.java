package com.dravelin.face.match.engine.model;

/**
 * A photo to verify against the live person, within timeOutMs.
 */
public class HSFEVerifyInputData {
    public HSFEImage image = new HSFEImage();
    public int dataId;
    public String note;
    public int timeOutMs;
}

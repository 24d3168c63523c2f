package com.dravelin.face.match.engine.model;

public class HSFEThreshold {
    public float topThreshold;
    public float bottomThreshold;
    /** With enableReject, scores at or below the reject thresholds count against a verification. */
    public boolean enableReject;
    public float rejectTopThreshold;
    public float rejectBottomThreshold;
}

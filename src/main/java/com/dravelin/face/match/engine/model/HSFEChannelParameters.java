package com.dravelin.face.match.engine.model;

public class HSFEChannelParameters {
    /** Smallest face searched for, in pixels; at least 20. */
    public int faceMinSize;
    /** 2 also searches every live feature in the enrolled-feature store (1:N). */
    public int channelMode;
}

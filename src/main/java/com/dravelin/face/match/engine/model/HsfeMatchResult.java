package com.dravelin.face.match.engine.model;

/**
 * The enrolled person a live face was identified as, with the score and the live frame.
 */
public class HsfeMatchResult {
    public int persionId;
    public float score;
    public int frameId;
}

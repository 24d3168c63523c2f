package com.dravelin.face.match.engine.model;

/**
 * An enrolled feature and the person it belongs to.
 */
public class HsfeFeature {
    public int persionId;
    public byte[] feat;
}

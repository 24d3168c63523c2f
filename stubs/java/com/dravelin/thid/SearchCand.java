/*
 * Stand-in for a class of the vendor's Java binding to its V7.3.1 face engine: the members FaceSDKV731 uses.
 */
package com.dravelin.thid;

public class SearchCand {
    public String id;
    public float score;
}

/*
 * Image bytes and pixel size; format tells how imageBuf is laid out.
 */
package com.dravelin.face.match.engine.model;

public class HSFEImage {
    public HSFEImageFormat format;
    public byte[] imageBuf;
    public int width;
    public int height;
}

package com.dravelin.face.match.engine.model;

/**
 * GRAY: one byte a pixel; JPG: the encoded file; YUV: NV21, its luma plane first.
 */
public enum HSFEImageFormat {
    HSFE_IMG_FORMAT_GRAY, HSFE_IMG_FORMAT_JPG, HSFE_IMG_FORMAT_YUV
}

/*
 * Compares the faces in two images through one FaceMatchWrapper kept in static fields. init stores
 * the Context and builds the wrapper with the V811 code. It then copies the model assets into app
 * storage and initialises the SDK from that directory and a licence file inside it. verify2Image
 * decodes two files and passes them to verify2Bitmap, which extracts a feature buffer from each
 * bitmap and scores one against the other. detect counts faces in a bitmap by converting it to
 * grey and tracing it.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

public class FaceMatchUtil {
    /**
     * Set by init; verify2Image hands it back to init on every call.
     */
    private static Context mContext;
    private static FaceMatchWrapper mFaceMatch = null;
    private static final String TAG = "FaceMatchUtil";

    public static void init(Context ctx) {
        // A null ctx returns at once and keeps any Context and wrapper set up earlier.
        if (ctx == null) return;
        mContext = ctx;
        if (null == mFaceMatch) {
            // The wrapper is assigned before the SDK init runs, so later calls skip this block
            // whatever that init returned.
            mFaceMatch = new FaceMatchWrapper(SDKVersion.V811.ordinal());
            String sdkDataPath = mContext.getExternalFilesDir("sdkdata").getAbsolutePath();
            mFaceMatch.HS_CopyAssetsFile(mContext, "sdkdata", sdkDataPath);
            // The licence is looked for as faceidsdk.lic inside the same data directory the assets
            // were copied to.
            int ret = mFaceMatch.HS_InitSDK(sdkDataPath, sdkDataPath + "/faceidsdk.lic", mContext);
            if (ret != 0) {
                Log.e(TAG, "init error nRet=" + ret);
                return;
            }
        }
    }

    /**
     * 2张文件比对
     */
    public static float verify2Image(String path1, String path2) {

        // Once the wrapper exists, this only stores the same Context again.
        FaceMatchUtil.init(mContext);
        Bitmap map1 = BitmapFactory.decodeFile(path1);
        Bitmap map2 = BitmapFactory.decodeFile(path2);
        // verify2Bitmap returns 0 for a file that failed to decode. Both bitmaps are recycled
        // afterwards because this method created them.
        float result = verify2Bitmap(map1, map2);
        if (map1 != null) {
            map1.recycle();
            map1 = null;
        }
        if (map2 != null) {
            map2.recycle();
            map2 = null;
        }
        return result;
    }

    /**
     * 2bitmap比对
     */
    public static float verify2Bitmap(Bitmap map1, Bitmap map2) {
        if (map1 == null || map2 == null) {
            Log.e(TAG, "verify map1 is null or map2 is null");
            return 0;
        }
        if (map1.isRecycled() || map2.isRecycled()) {
            Log.e(TAG, "verify map1 is recycled or map2 is recycled");
            return 0;
        }

        // The length is read on each call because HS_CopyAssetsFile may have switched the active
        // SDK.
        byte[] featA = new byte[mFaceMatch.HS_GetFeatLength()];
        // A failed extraction (no face, no licence) gives 0, as a missing bitmap does: the empty
        // features are not scored.
        if (mFaceMatch.HS_ExtractFeat(map1, featA) != 0) return 0;

        byte[] featB = new byte[mFaceMatch.HS_GetFeatLength()];
        if (mFaceMatch.HS_ExtractFeat(map2, featB) != 0) return 0;
        float[] score = new float[1];
        // The status is not checked. score[0] starts at 0.0 and is returned as the delegate left
        // it.
        mFaceMatch.HS_FeatVerifyFeat(featA, featB, score);

        return score[0];
    }


    private static int detect(Bitmap bitmap) {
        byte[] gray = mFaceMatch.HS_GetGrayImage(bitmap);
        if (gray != null) {
            int nImageWidth = bitmap.getWidth();
            int nImageHeight = bitmap.getHeight();
            Rect DetectROI = new Rect(0, 0, nImageWidth, nImageHeight);

            // Minimum face size is 80 px, or 40 when the shorter side is under 200. For example,
            // 150x300 gives 40, and the retry below gives 30.
            int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int nMinFaceSize = 80;
            if (min < 200) {
                nMinFaceSize = 40;
            }

            THIDFaceRect[] FaceRect = new THIDFaceRect[2];
            FaceRect[0] = new THIDFaceRect();
            FaceRect[1] = new THIDFaceRect();
            int[] FaceNum = new int[1];
            // FaceNum goes in as the capacity of FaceRect (2) and comes back as the number of
            // faces found.
            FaceNum[0] = 2;
            mFaceMatch.HS_THIDFaceTracing(gray, bitmap.getWidth(), bitmap.getHeight(),
                    DetectROI, nMinFaceSize, Math.min(nImageWidth, nImageHeight), FaceRect, FaceNum, 3);
            // With no face found, the search runs again with the minimum cut to three quarters by
            // integer division: 80 becomes 60 and 40 becomes 30.
            if (FaceNum[0] == 0) {
                // 是否尝试小的人脸尺寸范围查找
                nMinFaceSize = nMinFaceSize * 3 / 4;
                FaceNum[0] = 2;
                mFaceMatch.HS_THIDFaceTracing(gray, bitmap.getWidth(), bitmap.getHeight(),
                        DetectROI, nMinFaceSize, Math.min(nImageWidth, nImageHeight), FaceRect, FaceNum, 3);
            }

            return FaceNum[0];
        }

        // -1 means grey conversion gave null, so it is distinct from a count of zero faces.
        return -1;
    }

}

/*
 * Static helpers around a caller-supplied FaceMatchWrapper, with no shared state: extractFeat
 * detects faces in a grayscale frame and extracts a feature from the first face, isValidFeat
 * checks a feature against itself, and two methods grade a similarity score against HSFEThreshold
 * bounds.
 */
package com.dravelin.face.match.engine.verify;

import android.graphics.Rect;
import android.util.Log;

import com.GALDETOR.FaceSDK.FaceMatchWrapper;
import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.face.match.engine.model.HSFEThreshold;

public class VerifyHelper {

    public static final String TAG = "VerifyHelper";
    /**
     * 提取特征值
     */
    public static byte[] extractFeat(FaceMatchWrapper faceMatch , byte[] graydata,int mCameraWidth,int mCameraHeight) {

        Rect mFrameRect = new Rect(0, 0, mCameraWidth, mCameraHeight);
        // The maximum face size is the frame's shorter side, and frames narrower than 200 lower
        // the minimum face size from 60 to 40.
        int maxFaceSize = Math.min(mCameraWidth, mCameraHeight);
        int nMinFaceSize = 60;
        if (mCameraWidth < 200) {
            nMinFaceSize = 40;
        }

        THIDFaceRect[] THIDRect = new THIDFaceRect[2];
        THIDRect[0] = new THIDFaceRect();
        THIDRect[1] = new THIDFaceRect();
        int nFaceNum[] = new int[1];
        // nFaceNum passes in the capacity of THIDRect and is read back as the face count, but only
        // THIDRect[0] is used.
        nFaceNum[0] = 2;
        faceMatch.HS_THIDFaceTracing(graydata, mCameraWidth, mCameraHeight, mFrameRect, nMinFaceSize,
                maxFaceSize, THIDRect, nFaceNum);

        if (nFaceNum[0] > 0) {
            byte[] feat1 = new byte[faceMatch.HS_GetFeatLength()];
            // A nonzero return code is logged and gives null, as does finding no face.
            int nRet = faceMatch.HS_ExtractFeat(graydata, mCameraWidth, mCameraHeight, THIDRect[0], feat1);
            if (nRet == 0) {
                return feat1;
            } else {
                Log.e(TAG, "extract feat err ,err code ="+nRet);
            }
        }
        return null ;
    }

    /**
     * 判断是否是有效特征值
     */
    public static boolean isValidFeat(FaceMatchWrapper faceMatch , byte[] feat){
        float[] fSimilarity = new float[1];
        // The feature must match itself: the call must return 0 and the similarity must exceed
        // 0.9.
        int n = faceMatch.HS_FeatVerifyFeat(feat, feat, fSimilarity);
        return (n == 0) && (fSimilarity[0] > 0.9);
    }

    /**
     * 计算阈值等级
     * @param score 比对置信度
     * @param mThreshold 阈值
     * @return 3=不低于上阈值；2=介于中值与上阈值之间；1=介于下阈值与中值之间；0=低于下阈值
     */
    public static int computeThreshold(float score, HSFEThreshold mThreshold){


        // With top 0.8 and bottom 0.6 the midpoint is 0.7, so 0.75 returns 2 and 0.65 returns 1.
        float midThreshold = (mThreshold.topThreshold + mThreshold.bottomThreshold) / 2.0f;

        if (score >= mThreshold.topThreshold){
            return 3;
        }else if ((score < mThreshold.topThreshold) && (score >= midThreshold)){
            return 2;
        } else if ((score < midThreshold) && (score >= mThreshold.bottomThreshold)){
            return 1;
        } else {
            return 0;
        }
    }

    /***
     * 计算拒识阈值等级
     * @param score  比对置信度
     * @param mThreshold    阈值
     * @return  -3、-2、-1 为拒识等级；0 为未拒识或未启用拒识
     */
    public static int computeRejectThreshold(float score, HSFEThreshold mThreshold){
        if (mThreshold.enableReject) {
            // Here lower scores give stronger levels: with 0.2 and 0.4 the midpoint is 0.3, so
            // 0.25 returns -2.
            float midRejectThreshold = (mThreshold.rejectTopThreshold + mThreshold.rejectBottomThreshold) / 2f;

            if (score <= mThreshold.rejectTopThreshold){
                return -3;
            } else if ((score > mThreshold.rejectTopThreshold) && (score <= midRejectThreshold)) {
                return -2;
            } else if ((score > midRejectThreshold) && (score <= mThreshold.rejectBottomThreshold)) {
                return -1;
            }
        }
        // This is reached when rejection is off or the score is above rejectBottomThreshold.
        return  0;

    }
}

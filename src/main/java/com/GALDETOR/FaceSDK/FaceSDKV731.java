/*
 * Adapts the THIDFaceSDK native library to the wrapper's calling style. Android Rect and
 * THIDFaceRect values are copied into the library's own Rect and GrayImg types, and results are
 * written back into caller arrays with int status codes. A static block loads HardInfo and
 * THIDFaceSDK when the class loads. Every method except HS_GetFeatLength returns LOAD_SO_FAIL when
 * THIDFaceSDK did not load. Feature extraction runs locate, align and extract in that order and
 * stops at the first non-zero result. The database methods pass their arguments straight to the
 * library's face store, keyed by type and id.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Rect;

import com.dravelin.hardinfo.HardInfo;
import com.dravelin.thid.DetectParam;
import com.dravelin.thid.EyePos;
import com.dravelin.thid.FacePos;
import com.dravelin.thid.GrayImg;
import com.dravelin.thid.Point;
import com.dravelin.thid.SearchCand;
import com.dravelin.thid.THIDFaceSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FaceSDKV731 {
    /**
     * Set only when THIDFaceSDK loads; a HardInfo failure does not clear it.
     */
    private static boolean isSoLoaded = false;
    private static String TAG = "FaceSDKV731";

    /**
     * Returned for null or out-of-range arguments, apart from the library's own codes.
     */
    private static final int ERROR_PARA = -301;
    private static final int LOAD_SO_FAIL = -8;

    static {
        // Each library is loaded in its own try, so a missing HardInfo does not block THIDFaceSDK.
        // Catching Throwable also covers the link errors that System.loadLibrary throws.
        try {
            System.loadLibrary("HardInfo");
            UtilsLog.e(TAG,"HardInfo load ok！");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            System.loadLibrary("THIDFaceSDK");
            isSoLoaded = true;
            UtilsLog.e(TAG,"THIDFaceSDK load ok！");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * SDK算法初始化
     *
     * @param sdkdatapath sdkdata路径
     * @param licensePath license路径
     * @return 成功则返回0
     */
    public int HS_InitSDK(String sdkdatapath, String licensePath, Object context) {
        if (!isSoLoaded) return LOAD_SO_FAIL;
        if (null == sdkdatapath || context == null) return ERROR_PARA;

        // A failure to generate or write the hardware info is only logged, and the library init
        // still runs.
        try {
            String hwInfoMessage = HardInfo.generate(context);
            // The generated hardware string is saved as hwinfo.dat in the data directory before
            // the library is initialised.
            ToolUtils.writeInfo(hwInfoMessage, sdkdatapath, "hwinfo.dat");
            UtilsLog.i(TAG,"HardInfo_Message"+hwInfoMessage);
        } catch (Throwable e) {
            UtilsLog.e(TAG,"HardInfo_Err_Message"+e.toString());
        }
        int nRet = 0;
        nRet = THIDFaceSDK.init(licensePath, sdkdatapath, context);
        return nRet;
    }

    /**
     * 算法逆初始化
     */
    public int HS_UnInitSDK() {
        if (!isSoLoaded) return LOAD_SO_FAIL;
        THIDFaceSDK.uninit();
        return 0;
    }


    /**
     * 获取特征长度
     */
    public int HS_GetFeatLength() {
        // FaceMatchWrapper sizes its feature buffers from this value.
        return THIDFaceSDK.templateSize();
    }


    /**
     * 函数描述 读取JPG格式图像
     * 参数isrc  输入jpg图形文件的二进制数据
     * 返回：灰度数据 readJPG
     */
    public byte[] HS_ReadJPG(byte[] image){
        if (!isSoLoaded) return null;
        if (null == image) return null;
        // Only the raw bytes are returned; the width and height held in the GrayImg are dropped.
        GrayImg grayImg = THIDFaceSDK.readJPG(image);
        if(grayImg != null)
            return grayImg.raw;
        else
            return null;
    }

    /**
     * 人脸检测
     *
     * @param grayImg     灰度数据
     * @param detectROI   检测区域
     * @param minFaceSize 最小人脸尺寸,单位pixel
     * @param maxFaceSize 最大人脸尺寸,单位pixel
     * @param FaceRect    返回人脸检测框
     * @param FaceNum     输入最多检测的人脸数量，返回人脸检测数量
     * @return 成功则返回0
     */
    public int HS_FaceDetect(byte[] grayImg, int width, int height, Rect detectROI,
                             int minFaceSize, int maxFaceSize, THIDFaceRect[] FaceRect, int[] FaceNum) {

        if (!isSoLoaded) return LOAD_SO_FAIL;
        if (null == grayImg || null == detectROI || null == FaceRect) return ERROR_PARA;

        GrayImg img = new GrayImg();
        // The caller's array is used as the image buffer, with the width and height supplied here.
        img.raw = grayImg;
        img.width = width;
        img.height = height;

        DetectParam param = new DetectParam();
        param.minFaceSize = minFaceSize;
        param.maxFaceSize = maxFaceSize;

        com.dravelin.thid.Rect innerRoi = new com.dravelin.thid.Rect();
        innerRoi.left = detectROI.left;
        innerRoi.top = detectROI.top;
        innerRoi.right = detectROI.right;
        innerRoi.bottom = detectROI.bottom;
        List<FacePos> facePos = new ArrayList<>();
        // FaceNum[0] goes in as the maximum number of faces to return.
        int nRet = THIDFaceSDK.detect(img, innerRoi, param, FaceNum[0], facePos);

        // On failure, FaceNum and FaceRect keep what the caller put in.
        if (nRet != 0) return nRet;


        // Each box found is copied into FaceRect[i], so FaceRect needs a non-null entry for every
        // face the library reports.
        FaceNum[0] = facePos.size();
        for (int i = 0; i < facePos.size(); i++) {
            //利用上述参数即可获取人脸框矩形坐标
            FaceRect[i].left = facePos.get(i).rect.left;
            FaceRect[i].top = facePos.get(i).rect.top;
            FaceRect[i].right = facePos.get(i).rect.right;
            FaceRect[i].bottom = facePos.get(i).rect.bottom;
        }
        return nRet;
    }

    /**
     * 人脸检测
     *
     * @param grayImg     灰度数据
     * @param detectROI   检测区域
     * @param minFaceSize 最小人脸尺寸,单位pixel
     * @param maxFaceSize 最大人脸尺寸,单位pixel
     * @param FaceRect    返回人脸检测框
     * @param FaceNum     输入最多检测的人脸数量，返回人脸检测数量
     * @return 成功则返回0
     */
    public int HS_FaceDetect(GrayImg grayImg, Rect detectROI,
                             int minFaceSize, int maxFaceSize, THIDFaceRect[] FaceRect, int[] FaceNum) {

        if (!isSoLoaded) return LOAD_SO_FAIL;
        if (null == grayImg || null == detectROI || null == FaceRect) return ERROR_PARA;

        DetectParam param = new DetectParam();
        param.minFaceSize = minFaceSize;
        param.maxFaceSize = maxFaceSize;

        com.dravelin.thid.Rect innerRoi = new com.dravelin.thid.Rect();
        innerRoi.left = detectROI.left;
        innerRoi.top = detectROI.top;
        innerRoi.right = detectROI.right;
        innerRoi.bottom = detectROI.bottom;
        List<FacePos> facePos = new ArrayList<>();
        // The image size comes from grayImg itself.
        int nRet = THIDFaceSDK.detect(grayImg, innerRoi, param, FaceNum[0], facePos);

        if (nRet != 0) return nRet;

        // On success, FaceNum[0] becomes the number found, and one box is copied per face.
        FaceNum[0] = facePos.size();
        for (int i = 0; i < facePos.size(); i++) {
            //利用上述参数即可获取人脸框矩形坐标
            FaceRect[i].left = facePos.get(i).rect.left;
            FaceRect[i].top = facePos.get(i).rect.top;
            FaceRect[i].right = facePos.get(i).rect.right;
            FaceRect[i].bottom = facePos.get(i).rect.bottom;
        }

        return nRet;
    }

    /**
     * 提取人脸特征
     *
     * @param imageData   灰度数据
     * @param faceQRect   input脸框后的人脸矩形
     * @param extractFeat output 人脸特征
     * @return 成功则返回0
     */
    public int HS_ExtratFeat(byte[] imageData, int width, int height, THIDFaceRect faceQRect, byte[] extractFeat) {
        if (!isSoLoaded) return LOAD_SO_FAIL;
        if (null == imageData || null == faceQRect || null == extractFeat) return ERROR_PARA;

        int nRet = 0;
        GrayImg img = new GrayImg();
        img.raw = imageData;
        img.width = width;
        img.height = height;

        com.dravelin.thid.Rect innerRoi = new com.dravelin.thid.Rect();
        innerRoi.left = faceQRect.left;
        innerRoi.top = faceQRect.top;
        innerRoi.right = faceQRect.right;
        innerRoi.bottom = faceQRect.bottom;

        EyePos eyePos = new EyePos();
        // Eye positions are found inside the face box. align turns them into landmark points, and
        // extract builds the feature from those points, so each step needs the one before it.
        nRet = THIDFaceSDK.locate(img, innerRoi, eyePos);
        if (nRet != 0) return nRet;
        // align fills this array and extract reads it.
        Point point[] = new Point[88];
        nRet = THIDFaceSDK.align(img, eyePos, point);
        if (nRet != 0) return nRet;
        nRet = THIDFaceSDK.extract(img, point, extractFeat);
        return nRet;
    }

    /**
     * 提取人脸特征
     *
     * @param grayImg     灰度数据
     * @param faceQRect   input脸框后的人脸矩形
     * @param extractFeat output 人脸特征
     * @return 成功则返回0
     */
    public int HS_ExtratFeat(GrayImg grayImg, int width, int height, THIDFaceRect faceQRect, byte[] extractFeat) {
        if (!isSoLoaded) return LOAD_SO_FAIL;
        if (null == grayImg || null == faceQRect || null == extractFeat) return ERROR_PARA;

        int nRet = 0;
        com.dravelin.thid.Rect innerRoi = new com.dravelin.thid.Rect();
        innerRoi.left = faceQRect.left;
        innerRoi.top = faceQRect.top;
        innerRoi.right = faceQRect.right;
        innerRoi.bottom = faceQRect.bottom;

        EyePos eyePos = new EyePos();
        // The image size comes from grayImg, not from width and height.
        nRet = THIDFaceSDK.locate(grayImg, innerRoi, eyePos);
        if (nRet != 0) return nRet;
        Point point[] = new Point[88];
        // As in the other overload, any non-zero status ends the chain before extract runs.
        nRet = THIDFaceSDK.align(grayImg, eyePos, point);
        if (nRet != 0) return nRet;
        nRet = THIDFaceSDK.extract(grayImg, point, extractFeat);
        return nRet;
    }

    /* 两特征比对
     * @param szFeatA 需要比对的特征A
     * @param szFeatB 需要比对的特征B
     * @param score  返回人脸比对成绩
     * return 成功则返回0
     * */
    public int HS_FeatVerifyFeat(byte[] szFeatA, byte[] szFeatB, float[] score) {
        if (!isSoLoaded) return LOAD_SO_FAIL;
        if (null == szFeatA || null == szFeatB || null == score) return ERROR_PARA;

        // The score is the return value of verify, so the status is 0 whenever the arguments are
        // present.
        score[0] = THIDFaceSDK.verify(szFeatA, szFeatB);
        return 0;
    }

    public int dravelinDBInsert(int type, String id, byte[] feat) {
        if (!isSoLoaded) return LOAD_SO_FAIL;
        // A negative type and a null id or feature are rejected before the database insert.
        if (type < 0 || null == id || feat == null) return ERROR_PARA;

        return THIDFaceSDK.dbInsert(type, id, feat);
    }

    public int dravelinDBRemove(int type, String id) {
        if (!isSoLoaded) return LOAD_SO_FAIL;
        // Removal needs a type of zero or more and a non-null id.
        if (type < 0 || null == id) return ERROR_PARA;

        return THIDFaceSDK.dbRemove(type, id);
    }

    public int dravelinDBClear( int type) {
        if (!isSoLoaded) return LOAD_SO_FAIL;
        // Clearing and counting below pass type through without a range check.
        return THIDFaceSDK.dbClear(type);
    }

    public int dravelinDBCount( int type){
        if (!isSoLoaded) return LOAD_SO_FAIL;
        return THIDFaceSDK.dbCount(type);
    }

    public int dravelinDBSerach(int type, byte[] searchFeat, List<SearchCand> results, int num, float threshold) {
        if (!isSoLoaded) return LOAD_SO_FAIL;
        // The library fills results; num and threshold are passed unchecked.
        if (null == searchFeat || null == results) return ERROR_PARA;

        return THIDFaceSDK.dbSearch(type, searchFeat, results, num, threshold);

    }


    /**
     * @param context      上下文
     * @param assetsFolder assets下的文件夹
     * @param dstPath      算法的数据目录
     * 功能：将assets目录下的文件拷贝到目标目录中，目标目录下同名且相同的文件不再拷贝。*/
    public int HS_CopyAssetsFile(Context context,String assetsFolder, String dstPath)
    {
        // Returns LOAD_SO_FAIL before copying anything when the native library is missing, even
        // though only files are copied.
        if (!isSoLoaded) return LOAD_SO_FAIL;
        if (null == context|| null == assetsFolder || null == dstPath) return ERROR_PARA;

        String[] files = null;
        try {
            // The top-level listing is only logged here; unlike the wrapper, this method never
            // switches folders.
            String[] subContent = context.getAssets().list("");
            UtilsLog.i(TAG,"sublen："+subContent.length+"---"+subContent[0]);
            files = context.getAssets().list(assetsFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An empty folder returns 0 with nothing copied.
        if (0 == files.length) return  0;

        if ( ToolUtils.dirIsExists(dstPath,true)){
            UtilsLog.d(TAG,"Destination dir Is Exists ："+dstPath);
            for(int i=0; i<files.length; i++){
                String dstFileName = dstPath+"/"+files[i];
                // A file is copied only when isSameFile reports that the destination differs from
                // the asset.
                if(!ToolUtils.isSameFile(context,dstFileName, assetsFolder+"/"+files[i])){
                    ToolUtils.CopyFiles(context, dstFileName, assetsFolder+"/"+files[i]);
                }
            }
        }
        return 0;
    }


}

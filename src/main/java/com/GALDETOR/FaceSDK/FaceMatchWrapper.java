/*
 * Routes each face-SDK call to one of two delegates chosen by SDKUsed, which holds an SDKVersion
 * ordinal. V72 and V811 codes go to FaceDetect and V731 goes to FaceSDKV731. Tracing, grey
 * conversion, rotation and quality always go to FaceDetect. HS_CopyAssetsFile looks at the app's
 * top-level assets, may change SDKUsed to match the folder it finds, and copies that folder to the
 * data directory, so it must run before HS_InitSDK for the init to use the matching SDK and data.
 * Results are written into arrays the caller supplies, and an int status is returned.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;

public class FaceMatchWrapper {
    private String TAG = "FaceMatchWrapper";
    /**
     * SDKVersion ordinals are never negative, so -1 matches no branch below.
     */
    private int SDKUsed = -1 ;
    /**
     * Returned for null required arguments, separate from any code the delegates return.
     */
    private final int PARAM_ERROR = -4;
    /**
     * Stays null for a code that matches none of the constructor's branches.
     */
    private FaceDetect faceDetect=null;
    /**
     * Null unless the V731 code is chosen, either in the constructor or in HS_CopyAssetsFile.
     */
    private FaceSDKV731 faceDetectv731 = null;//7.3.1

    /**
     * The delegates are fixed here from SDKVersion ordinals. HS_CopyAssetsFile may later reassign
     * SDKUsed, and calls then use whichever delegate that code selects; it creates the V731 one
     * when it picks that code. Only the V731 choice creates both.
     */
    public FaceMatchWrapper(int sdkUsed) {
        this.SDKUsed=sdkUsed;
        if(sdkUsed == SDKVersion.V72_Small.ordinal() || sdkUsed == SDKVersion.V72_Big.ordinal()){
            faceDetect = new FaceDetect();
        }
        else if(sdkUsed == SDKVersion.V731.ordinal()){
            faceDetect = new FaceDetect();
            faceDetectv731 = new FaceSDKV731();
        }
        else if(sdkUsed == SDKVersion.V811.ordinal())
        {
            // V811 passes its code to FaceDetect, while the V72 codes use the no-argument
            // constructor.
            faceDetect = new FaceDetect(sdkUsed);
        }
    }
    /**
     * 算法初始化
     *@path   算法数据存放的路径
     *@path  license全路径
     */
    public int HS_InitSDK(String path, String licensePath, Context context) {
        // A code that matches no branch returns -1.
        int nRet = -1;
        if(SDKUsed == SDKVersion.V72_Small.ordinal() || SDKUsed == SDKVersion.V72_Big.ordinal() || SDKUsed == SDKVersion.V811.ordinal()){
            nRet = faceDetect.HS_InitSDK(path,licensePath,context);
        }
        else if(SDKUsed == SDKVersion.V731.ordinal()){
            nRet = faceDetectv731.HS_InitSDK(path,licensePath,context);
        }
        return nRet;
    }

    /**
     * 算法逆初始化
     */
    public int HS_UnInitSDK() {
        if(SDKUsed == SDKVersion.V72_Small.ordinal() || SDKUsed == SDKVersion.V72_Big.ordinal() || SDKUsed == SDKVersion.V811.ordinal()){
            faceDetect.HS_UnInitSDK();
        }
        else if(SDKUsed == SDKVersion.V731.ordinal()){

            faceDetectv731.HS_UnInitSDK();
        }

        // Returns 0 regardless of what the delegate reported.
        return 0;
    }

    /**
     * 获取特征长度
     */
    public int HS_GetFeatLength() {
        // Codes 0, 1 and 3 take faceDetect's length and the V731 code its own; any other gives 0.
        int length = 0;
        // The null checks mean a missing delegate yields length 0 instead of a call on null.
        if(SDKUsed == SDKVersion.V731.ordinal() && faceDetectv731 !=null){
            length = faceDetectv731.HS_GetFeatLength();
        }else if((SDKUsed == SDKVersion.V72_Small.ordinal() || SDKUsed == SDKVersion.V72_Big.ordinal() || SDKUsed == SDKVersion.V811.ordinal()) && faceDetect != null){
            length = faceDetect.HS_GetFeatLength();
        }
        return length;
    }


    /**
     * 人脸检测 返回结果存储在faceRect,faceNum
     */
    public int HS_FaceDetect(byte[] grayImg, int width, int height, Rect detectROI,
                             int minFaceSize, int maxFaceSize, THIDFaceRect[] faceRect, int[] faceNum){
        // A code that matches no branch returns 0 and leaves faceRect and faceNum untouched.
        int nRet = 0;
        if(SDKUsed == SDKVersion.V72_Small.ordinal() || SDKUsed == SDKVersion.V72_Big.ordinal() || SDKUsed == SDKVersion.V811.ordinal()){
            nRet = faceDetect.HS_FaceDetect(grayImg,width,height,detectROI,minFaceSize,maxFaceSize,faceRect,faceNum);
        }
        else if(SDKUsed == SDKVersion.V731.ordinal()){
            nRet = faceDetectv731.HS_FaceDetect(grayImg,width,height,detectROI,minFaceSize,maxFaceSize,faceRect,faceNum);
        }
        return nRet;
    }

    /**
     * 人脸特征提取 返回结果存储在extractFaceFeature
     */
    public int HS_ExtractFeat(byte[] imageData, int width, int height, THIDFaceRect faceQRect, byte[] extractFaceFeature)
    {
        // As with detection, a code that matches no branch returns 0 without writing
        // extractFaceFeature.
        int nRet = 0;
        if(SDKUsed == SDKVersion.V72_Small.ordinal() || SDKUsed == SDKVersion.V72_Big.ordinal() || SDKUsed == SDKVersion.V811.ordinal()){
            nRet = faceDetect.HS_ExtratFeat(imageData,width,height,faceQRect,extractFaceFeature);
        }
        else if(SDKUsed == SDKVersion.V731.ordinal()){
            nRet = faceDetectv731.HS_ExtratFeat(imageData,width,height,faceQRect,extractFaceFeature);
        }
        return nRet;
    }
    /**
     * 人脸特征提取 返回结果存储在extractFaceFeature
     */
    public int HS_ExtractFeat(Bitmap bitmap, byte[] extractFeat){
        // Null input is rejected before the bitmap is resized.
        if (bitmap == null || extractFeat == null) return PARAM_ERROR;

        int nRet = 0;
        // From here on, the bitmap returned by ToolUtils.resizeImage is used, and both branches
        // read its size.
        bitmap = ToolUtils.resizeImage(bitmap);
        if(SDKUsed == SDKVersion.V72_Small.ordinal() || SDKUsed == SDKVersion.V72_Big.ordinal() || SDKUsed == SDKVersion.V811.ordinal()){
            nRet = faceDetect.HS_ExtratFeat(bitmap,extractFeat);
        }
        else if(SDKUsed == SDKVersion.V731.ordinal()){
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Rect detectROI = new Rect();
            detectROI.left = 0;
            detectROI.top = 0;
            detectROI.right = width;
            detectROI.bottom = height;
            // Only the width decides the minimum: a width of 180 gives 40, and 640 gives 60. The
            // maximum face size is the full width.
            int minFaceSize = 60;
            if (width<200) minFaceSize = 40;
            int maxFaceSize = width;
            int[] faceNum = new int[1];
            // The slot goes in as the capacity of faceRect (2), and detection overwrites it with
            // the count found.
            faceNum[0] = 2;
            THIDFaceRect[] faceRect = new THIDFaceRect[2];
            faceRect[0] = new THIDFaceRect();
            faceRect[1] = new THIDFaceRect();
            // One grey byte per pixel; for example, 320x240 needs 76800 bytes.
            byte[] grayImage = new byte[width * height];
            HS_GetGrayImage(bitmap, grayImage);
            nRet = faceDetectv731.HS_FaceDetect(grayImage, width, height, detectROI, minFaceSize, maxFaceSize, faceRect, faceNum);
            // A detection failure is returned before any extraction is attempted.
            if (nRet != 0) return nRet;

            // Features are taken from faceRect[0] only. The second slot just gives detection room
            // for a second face.
            nRet = faceDetectv731.HS_ExtratFeat(grayImage, width, height, faceRect[0], extractFeat);
        }
        return nRet;
    }

    /**
     * 两人脸特征比对 返回结果存储在scores中
     */
    public int HS_FeatVerifyFeat(byte[] szFeatA, byte[] szFeatB, float[] scores) {
        int nRet = 0;
        if(SDKUsed == SDKVersion.V72_Small.ordinal() || SDKUsed == SDKVersion.V72_Big.ordinal() || SDKUsed == SDKVersion.V811.ordinal()){
            nRet = faceDetect.HS_FeatVerifyFeat(szFeatA,szFeatB,scores);
        }
        else if(SDKUsed == SDKVersion.V731.ordinal()){
            nRet = faceDetectv731.HS_FeatVerifyFeat(szFeatA,szFeatB,scores);
        }
        return nRet;
    }

    /**
     * 1：N特征比对
     * @param szFeatA 输入待比对的特征
     * @param szFeatB 需要比对的特征库 如 byte[1][129]
     * @param scores 输出比对成绩
     */
    public int HS_OneFeatVerifyNFeat(byte[] szFeatA, byte[][] szFeatB, float[] scores) {
        int nRet = 0;
        if(SDKUsed == SDKVersion.V72_Small.ordinal() || SDKUsed == SDKVersion.V72_Big.ordinal() || SDKUsed == SDKVersion.V811.ordinal()){
            nRet = faceDetect.HS_OneVerifyNFeat(szFeatA, szFeatB, scores);
        }
        else{
            // 1:N matching has no V731 path; that code and any unknown one get -1.
            nRet = -1;
        }
        return nRet;
    }

    /**
     *人脸跟踪接口 返回结果存储在FaceRect中 模式固定为1
     */
    public int HS_THIDFaceTracing(byte[] byGrayImage, int nImgWidth, int nImgHeight, Rect DetectROI, int nMinFaceSize, int nMaxFaceSize, THIDFaceRect[] FaceRect,int []FaceNum)
    {
        // Both tracing overloads call faceDetect whatever SDKUsed holds; this one fixes the mode
        // at 1.
        return faceDetect.THIDFaceTracing(byGrayImage,nImgWidth,nImgHeight,DetectROI,nMinFaceSize,nMaxFaceSize,FaceRect,FaceNum,1);
    }
    /**
     *人脸跟踪接口 返回结果存储在FaceRect中
     *@mode
     * 人脸跟踪模式
     */
    public int HS_THIDFaceTracing(byte[] byGrayImage, int nImgWidth, int nImgHeight, Rect DetectROI, int nMinFaceSize, int nMaxFaceSize, THIDFaceRect[] FaceRect,int []FaceNum,int mode)
    {
        return faceDetect.THIDFaceTracing(byGrayImage,nImgWidth,nImgHeight,DetectROI,nMinFaceSize,nMaxFaceSize,FaceRect,FaceNum,mode);
    }

    /**
     * bitmap 转灰度 结果存储在grayImage中
     */
    public void HS_GetGrayImage(Bitmap bm, byte[] grayImage) {
        faceDetect.HS_GetGrayImage(bm,grayImage);
    }

    /**
     * bitmap 转灰度
     */
    public byte[] HS_GetGrayImage(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "HS_GetGrayImage bitmap is null");
            return null;
        }
        // The buffer needs width*height bytes, one per pixel; 640x480 gives 307200.
        byte[] grayImage = new byte[bitmap.getWidth() * bitmap.getHeight()];
        int nRet = faceDetect.HS_GetGrayImage(bitmap,grayImage);
        // A non-zero status from the conversion returns null, the same as a null bitmap.
        if(0 == nRet){
            return grayImage;
        }
        return null;
    }
    /**
     * YUV数组转正面 镜像等特殊角度
     */
    public int HS_YUVRotateMirror(byte[] YUVData, int width, int height, int angle, int isMirror)
    {
        return faceDetect.HS_YUVRotateMirror(YUVData,width,height,angle,isMirror);
    }

    /**
     * 获取当前人脸质量
     * @param byGrayImage  检测的灰度数据
     * @param nImgWidth grayImage的宽度
     * @param nImgHeight grayImage的高度
     * @param rect 检测框 如果传空则为整幅图进行检测
     * @param qualityScore 当前人脸检测结果
     */
    public int HS_GetFaceQualityFast(byte[] byGrayImage, int nImgWidth, int nImgHeight, Rect rect, FaceQualityScore qualityScore){
        if (byGrayImage == null) return PARAM_ERROR;
        // A null rect means the whole image is checked.
        if (rect == null) rect = new Rect(0,0,nImgWidth,nImgHeight);
        // A replacement object here is not visible to the caller, so results can be read only when
        // the caller passes its own qualityScore.
        if (qualityScore == null) qualityScore = new FaceQualityScore();

        // The box is passed as four ints in the order left, top, right, bottom.
        int[]faceRet =new int[]{rect.left,rect.top,rect.right,rect.bottom};
        return faceDetect.THIDGetFaceQuality(byGrayImage,faceRet,qualityScore,nImgWidth,nImgHeight);

    }

    /**
     * 从assets拷贝算法相关模型文件
     * @param context
     * @param assetsFolder assets下的文件夹
     * @param path 拷贝的地址
     */
    public int HS_CopyAssetsFile(Context context,String assetsFolder, String path)
    {
        // Null arguments return PARAM_ERROR before the assets are read.
        if (context == null || assetsFolder == null || path == null) return PARAM_ERROR;

        String[] subContent = null;
        String[] files = null;
        try {
            //sdkdataV72m_small   sdkdataV72m_big
            subContent = context.getAssets().list("");
            UtilsLog.i(TAG,"sublen："+subContent.length+"---"+subContent[0]);
            // A V72 or V731 match stops the scan, but a V811 match does not, so a later V72 or
            // V731 folder in the listing overrides it. If nothing matches, SDKUsed and
            // assetsFolder keep their values.
            for (int i = 0; i < subContent.length; i++) {
                if ("sdkdataV72m_small".equals(subContent[i])){
                    SDKUsed = SDKVersion.V72_Small.ordinal();
                    assetsFolder ="sdkdataV72m_small";
                    break;
                }
                else if("sdkdataV72m_big".equals(subContent[i])){
                    SDKUsed = SDKVersion.V72_Big.ordinal();
                    assetsFolder ="sdkdataV72m_big";
                    break;
                }else if("sdkdataV731m".equals(subContent[i])){
                    SDKUsed = SDKVersion.V731.ordinal();
                    // Created here when the constructor picked another code, because every V731
                    // call needs this delegate.
                    if (faceDetectv731 == null) faceDetectv731 = new FaceSDKV731();
                    assetsFolder ="sdkdataV731m";
                    break;
                }else if("sdkdataV811".equals(subContent[i])){
                    SDKUsed = SDKVersion.V811.ordinal();
                    assetsFolder ="sdkdataV811";
                }
            }
            // The folder listed here may differ from the assetsFolder argument.
            files = context.getAssets().list(assetsFolder);
            UtilsLog.d(TAG,"getAssets ："+files.length+"  SDKUsed:"+SDKUsed);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An empty folder returns 0 with nothing copied.
        if (0 == files.length) return  0;

        // A file is copied only when ToolUtils.isSameFile reports that the asset and the
        // destination file differ, so unchanged files are kept.
        if (ToolUtils.dirIsExists(path,true)){
            UtilsLog.d(TAG,"Destination dir Is Exists ："+path);
            for(int i=0; i<files.length; i++){
                String dstFileName = path+"/"+files[i];
                if(!ToolUtils.isSameFile(context,dstFileName, assetsFolder+"/"+files[i])){
                    ToolUtils.CopyFiles(context,dstFileName, assetsFolder+"/"+files[i]);
                }
            }
        }
        // Returns 0 whether or not any file was copied.
        return 0;
    }

    /**
     * Gives the code in use, which may differ from the constructor argument after
     * HS_CopyAssetsFile.
     */
    public int getSdkUsedNum(){
        return SDKUsed;
    }

}

/*
 * Wraps a native face-recognition library. Constructors load the shared libraries, and HS_InitSDK
 * points the library at its model directory and license and starts it. After that, Bitmaps are
 * turned into grayscale bytes, faces are detected, and feature vectors are extracted and scored
 * against one or many stored features. Loading is tracked in the static isSoLoaded, which every
 * instance shares. Initialisation is tracked per instance in isSDKInited. The THID* wrappers
 * return -8 while no library is loaded. The HS_* extraction and comparison calls return -3 until
 * HS_InitSDK succeeds. Detection and matching are serialised on static locks.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class FaceDetect {
	private static final String TAG = "FaceDetect";
  
	/**
	 * Error codes returned before any native call: -3 when the SDK or library is not ready, -4 for
	 * null or out-of-range arguments.
	 */
	private final int SDK_INIT_FAILED = -3;
	private final int PARAM_ERROR = -4;

    /**
     * Feature byte lengths for the two model sizes; HS_GetFeatLength(String) chooses between them
     * by model file size.
     */
    public static final int BIG_FEAT_LENGTH = 2532;
    public static final int SMALL_FEAT_LENGTH = 500;
    
	/***
	 * 默认是大特征，特征长度2532字节
	 */
	public  int featSize = BIG_FEAT_LENGTH;
	/**
	 * SDK是否初始化成功
	 */
	private boolean isSDKInited = false;
	/**
	 * Compared against SDKVersion.V811.ordinal() to pick both the library set and the way the
	 * feature length is obtained; the no-argument constructor leaves it at 0.
	 */
	private int sdkVersion = 0;
	/**
	 * Static, so every constructor overwrites it and the most recent load attempt decides the
	 * state for all instances.
	 */
	private static boolean isSoLoaded = false;
	
	/***
	 * SDK版本：
	 * @param version 版本信息：等于SDKVersion.V811的序号时加载V811库；否则加载FaceMatchV72库
	 */
	public FaceDetect(int version) {
		super();		
		// Must be assigned before loadLibrary, which reads it to choose the libraries.
		this.sdkVersion = version;
		loadLibrary();
		
	}

	/***
	 * 默认SDK版本号：0
	 */
	public FaceDetect() {
		super();
		loadLibrary();
	}

	/****
     * 将资源文件copy到SD卡
     */
	public int HS_CopyAssetsFile(Context context, String assetsFolder, String dstPath ) {
		// Copies each file listed in the asset folder into dstPath, creating the directory if
		// needed. The method returns 0 once the arguments are non-null, including when the folder
		// is empty or the directory cannot be made; per-file copy results only reach the log.
		if((context == null) || (assetsFolder == null) || (dstPath == null)) {
			return PARAM_ERROR;
		}
		
		String[] files = null;
		try {
			files = context.getAssets().list(assetsFolder);
			UtilsLog.d(TAG, "getAssets ："+files.length);
		} catch (IOException e) {
		}
       
		if (0 == files.length) {
			return 0;
		}
		if (!dirIsExists(dstPath, true)){
			return 0;
		}
		UtilsLog.d(TAG, "Destination dir Is Exists ："+dstPath);

		// A file is skipped when isSameFile reports the local copy as at least as large as the
		// asset, so only missing or shorter files are rewritten.
		for (String fileName : files) {
			if (!isSameFile(context, dstPath + "/" + fileName,assetsFolder+"/"+fileName))
				CopyFiles(context,dstPath + "/" + fileName,assetsFolder+"/"+fileName);
		}
		return 0;
	}


	/**
	 * 初始化FaceDetectSDK
	 * 
	 * @param sdkDataPath
	 *            SDK数据存放目录
	 * @return 初始化结果，0-成功，其他-失败
	 */
	@Deprecated
	public int HS_InitSDK(String sdkDataPath) {
		if (sdkDataPath == null) {
			return PARAM_ERROR;
		}
		
		// Initialisation runs once per instance until HS_UnInitSDK. Later calls return 0 without
		// touching the native side, and a failed attempt leaves the flag false so the next call
		// tries again.
		if (false == isSDKInited) {
			// The license path is derived from sdkDataPath as faceidsdk.lic inside it; the value
			// returned to the caller is the init result.
			int nRet = THIDSetFaceDetectLibPath(sdkDataPath);
			long preTime = System.currentTimeMillis();
			nRet = THIDInitFaceDetect();
			UtilsLog.e(TAG, "THIDInitFaceDetect nRet=" + nRet);
			UtilsLog.e(TAG, "THIDInitFaceDetect spend Time: " + (System.currentTimeMillis() - preTime));
			if (0 == nRet) {
				isSDKInited = true;
			} else {
				// -10 is logged as an expired license; every other non-zero code is logged as an
				// illegal license.
				if (-10 == nRet) {
					Log.e(TAG, "init sdk error(" + nRet + ") error：out of date");
				} else {
					Log.e(TAG, "init sdk error(" + nRet + ") error：illegal license");
				}
			}			
			return nRet;
		} else {
			return 0;
		}
	}
	
	/**
	 * 初始化FaceDetectSDK
	 * 
	 * @param sdkDataPath
	 *            SDK数据存放目录
	 * @param licensePath
	 *            证书文件路径
	 * @return 初始化结果，0-成功，其他-失败
	 */
	public int HS_InitSDK(String sdkDataPath, String licensePath, Context context) {
		if (sdkDataPath == null) {
			return PARAM_ERROR;
		}
		
		try {
			// Asset information is handed to the native side on every call, even when the SDK is
			// already initialised; failures are only printed.
			int nRet = jniSetAssetsInfo(context, null);
			UtilsLog.e(TAG, "SetAssetsInfo："+nRet);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (false == isSDKInited) {
			// Unlike the deprecated overload, the license path is passed through exactly as given.
			int nRet = THIDSetFaceDetectLibPath(sdkDataPath, licensePath);
			UtilsLog.e(TAG, "alex: sdkdatapath: licensePath: "+sdkDataPath+" "+licensePath);
			long preTime = System.currentTimeMillis();
			nRet = THIDInitFaceDetect();
			UtilsLog.e(TAG, "THIDInitFaceDetect nRet=" + nRet);
			UtilsLog.e(TAG, "THIDInitFaceDetect spend Time: " + (System.currentTimeMillis() - preTime));
			if (0 == nRet) {
				isSDKInited = true;
			} else {
				if (-10 == nRet) {
					Log.e(TAG, "init sdk error(" + nRet + ") error：out of date");
				} else {
					Log.e(TAG, "init sdk error(" + nRet + ") error：illegal license");
				}
			}			
			return nRet;
		} else {
			return 0;
		}
	}


	/**
	 * 反初始化FaceDetectSDK
	 * 
	 * @return 反初始化结果，0-成功，其他-失败
	 */
	public int HS_UnInitSDK() {
		int nRet;
		// Returns SDK_INIT_FAILED (-3) when init never succeeded; otherwise passes on the native
		// result, and the next HS_InitSDK initialises again.
		if (false == isSDKInited) {
			nRet = SDK_INIT_FAILED;
		} else {
			nRet = THIDUninitFaceDetect();
			isSDKInited = false;
		}

		return nRet;
	}

	public int HS_YUVRotateMirror(byte[] _data, int width, int height, int angle, int isMirror) {
		// Goes straight to native code without the isSoLoaded guard the THID wrappers use, so the
		// library must already be loaded.
		return jniYUVRoate(_data, width, height, angle, isMirror);
	}
	/**
	 * Bitmap转灰度图
	 * 
	 * @param bitmap
	 *            输入，ARGB_8888或RGB_565格式
	 * @param grayImage
	 *            输出，灰度图数据,其字节数应为bitmap宽*高
	 * @return 0-成功，其他-错误码
	 */
	private static Object HS_GetGrayImage_lock = new Object();
	/**
	 * Scratch buffer for Bitmap pixels, sized for a 640x480 ARGB frame plus 1024 bytes:
	 * 640*480*4+1024 = 1,229,824 bytes. It is replaced by a larger one when a bitmap needs more
	 * and never shrinks.
	 */
	private ByteBuffer tmpBuf = ByteBuffer.allocate(640 * 480 * 4 + 1024);
	
	public int HS_GetGrayImage(Bitmap bitmap, byte[] grayImage) {
		if ((bitmap == null) || (grayImage == null)) {
			return PARAM_ERROR;
		}
		else {

			if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 && bitmap.getConfig() != Bitmap.Config.RGB_565) {
				return PARAM_ERROR;
			}
		}

		// The lock is static while tmpBuf belongs to the instance, so gray conversions from all
		// instances run one at a time.
		synchronized (HS_GetGrayImage_lock) {
			int nRet = 0;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			// Four bytes per pixel covers both formats, since RGB_565 needs only two. For example,
			// 800x600 needs 1,921,024 bytes, so the default buffer is replaced.
			if (tmpBuf.capacity() < width * height * 4 + 1024)
				tmpBuf = ByteBuffer.allocate(width * height * 4 + 1024);
			else
				tmpBuf.clear();

			// copyPixelsToBuffer writes from the buffer's position, which is why a reused buffer
			// is cleared first; grayImage must hold width*height bytes.
			bitmap.copyPixelsToBuffer(tmpBuf);
			if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
				nRet = ARGBtoGray(tmpBuf.array(), grayImage, width, height);
	
			} else if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
				nRet = RGB565toGray(tmpBuf.array(), grayImage, width, height);
			}

			return nRet;
		}
	}

	public int HS_GetFeatLength() {
		// For V811 the native library reports the length; every other version is assumed to
		// produce 500-byte features.
		if (this.sdkVersion == SDKVersion.V811.ordinal()) {
			return jnigetFeatLen();
		} else {
			return SMALL_FEAT_LENGTH;
		}		
	}

	/**
	 * 图片人脸检测
	 * 
	 * @param grayImage
	 *            输入，灰度图数据
	 * @param width
	 *            输入，灰度图宽度
	 * @param height
	 *            输入，灰度图高度
	 * @param faceRect
	 *            输入，已分配内存的THIDFaceRect数组，用于保存人脸框数据
	 * @param faceNum
	 *            输出，faceNum[0]检测到的人脸数目,也就是faceRect数组填充的个数
	 * @return 0-成功，其他-错误码
	 */
	public int HS_FaceDetect(byte[] grayImage, int width, int height,
			THIDFaceRect[] faceRect, int[] faceNum) {
		if ((grayImage == null) || (width <= 0) || (height <= 0)
				|| (faceRect == null) || (faceNum == null)) {
			return PARAM_ERROR;
		}
		// Detection through this overload needs a successful HS_InitSDK, not just a loaded
		// library.
		if (false == isSDKInited) {
			return SDK_INIT_FAILED;
		}
		
		return THIDFaceDetectEx(grayImage, width, height, faceRect, faceNum);
	}

	/**
	 * 图片人脸检测
	 * 
	 * @param grayImage
	 *            输入，灰度图数据
	 * @param width
	 *            输入，灰度图宽度
	 * @param height
	 *            输入，灰度图高度
	 * @param detectROI
	 *            输入，当图像较大时，可限制人脸检测区域提升人脸检测速度
	 * @param nMinFaceSize
	 *            最小人脸尺寸
	 * @param nMaxFaceSize
	 *            最大人脸尺寸
	 * @param faceNum
	 *            输出，检测到的人脸数目,也就是faceRect 数组填充的个数
	 * @param faceRect
	 *            输入，已分配内存的THIDFaceRect数组，用于保存人脸框数据，数组长度为最多填充的人脸数
	 * @return 0-成功，其他-错误码
	 */
	public int HS_FaceDetect(byte[] grayImage, int width, int height, Rect detectROI, int nMinFaceSize, int nMaxFaceSize,
			THIDFaceRect[] faceRect, int[] faceNum) {
		if ((grayImage == null) || (width <= 0) || (height <= 0)
				|| (detectROI == null) || (nMinFaceSize <= 0) || (nMaxFaceSize <= 0)
				|| (faceRect == null) || (faceNum == null)) {
			return PARAM_ERROR;
		}
		// This overload checks only that the library is loaded, not that HS_InitSDK succeeded.
		if (false == isSoLoaded) {
			return SDK_INIT_FAILED;
		}
		
		return THIDFaceDetectEx(grayImage, width, height, detectROI, nMinFaceSize, nMaxFaceSize, faceRect, faceNum);
	}	
	
	
	/**
	 * 提取人脸特征
	 * @param grayimage  输入：灰度图片数据
	 * @param width  输入：灰度图片宽度
	 * @param height 输入：灰度图片高度
	 * @param faceRect 输入：人脸矩形框
	 * @param feat 输出，提取到的特征，长度见HS_GetFeatLength
	 * @return 0-成功，其他-错误码
	 */
	public int HS_ExtratFeat(byte[] grayimage, int width, int height, THIDFaceRect faceRect, byte[] feat) {
		if (grayimage == null || width <= 0 || height <= 0 || faceRect == null || feat == null) {
			return PARAM_ERROR;
		}
		if (false == isSDKInited) {
			return SDK_INIT_FAILED;
		}

		return THIDGrayPicExtratFeat(grayimage, width, height, faceRect, feat);
	}
	
	
	/**
	 * 提取人脸特征
	 * @param bitmap  输入：ARGB_8888或RGB_565人脸图片
	 * @param feat 输出，提取到的特征，长度见HS_GetFeatLength
	 * @return 0-成功，其他-错误码
	 */
	public int HS_ExtratFeat(Bitmap bitmap, byte[] feat) {
		if (bitmap == null || feat == null) {
			return PARAM_ERROR;
		}

		// The whole bitmap is the search region, and the largest face may be as wide as the image.
		int nRet = -1;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Rect detectROI = new Rect();
        detectROI.left   = 0;
        detectROI.top    = 0;
        detectROI.right  = width;
        detectROI.bottom = height;
        // Minimum face size is 80 pixels, or 40 when the bitmap is narrower than 200. A 640-wide
        // bitmap starts at 80; a 150-wide one starts at 40.
        int nMinFaceSize = 80;
        if (width < 200)	{
        	nMinFaceSize = 40;
        }
        int nMaxFaceSize = width;
        int[] faceNum = new int[1];
        faceNum[0] = 2;
        // Only two result slots are given, so the detector's count is clamped to at most 2.
        THIDFaceRect[] faceRect = new THIDFaceRect[2];
        faceRect[0] = new THIDFaceRect();
        faceRect[1] = new THIDFaceRect();
        byte[] grayImage = new byte[width * height];

        nRet = HS_GetGrayImage(bitmap, grayImage);

        if (nRet == 0) {
        	nRet = HS_FaceDetect(grayImage, width, height, detectROI, nMinFaceSize, nMaxFaceSize, faceRect, faceNum);
        	// When the first pass finds nothing, a second pass lowers the minimum size. Above 200
        	// pixels wide it becomes three quarters, so 640 wide goes from 80 to 60. Otherwise it
        	// drops to 20, so exactly 200 wide goes from 80 to 20.
        	if (nRet == 0 && faceNum[0] == 0) {
        		if (width > 200) {
	        		faceNum[0] = 2;
	        		nRet = HS_FaceDetect(grayImage, width, height, detectROI, nMinFaceSize * 3/4, nMaxFaceSize, faceRect, faceNum);
        		}
        		else {
	        		faceNum[0] = 2;
	        		nRet = HS_FaceDetect(grayImage, width, height, detectROI, 20, nMaxFaceSize, faceRect, faceNum);        			
        		}
        	}

        	if (nRet == 0 && faceNum[0] > 0) {
	        	// The feature is extracted from the first face only, whichever order the detector
	        	// returned.
	        	nRet = HS_ExtratFeat(grayImage, width, height, faceRect[0], feat);        		
        	}
        	else {
        		Log.e(TAG, "HS_ExtratFeat no face ");
        		// A detection error or zero faces is reported as -1; a failed gray conversion
        		// instead returns its own code unchanged.
        		nRet = -1;
        	}
        }
        
		return nRet;
	}
	
	/**
	 * 一个特征与多个特征比对匹配
	 * @param feat 输入：一个特征
	 * @param nFeatData 输入：多个特征值
     * @param score 输出：特征的匹配结果数组
	 * @return 0-成功，其他-错误码
	 */
	public int HS_OneVerifyNFeat(byte[] feat,  byte[][] nFeatData,  float[] score) {
		if (feat == null || nFeatData == null || score == null) {
			return PARAM_ERROR;
		}
		if (false == isSDKInited) {
			return SDK_INIT_FAILED;
		}
		
		return THIDOneFeatVerifyNFeat(feat, nFeatData, score);
	}
	
	/**
	 * 一个特征与一个特征比对匹配
	 * @param featA 输入：一个特征
	 * @param featB 输入：一个特征
     * @param score 输出：两个特征的匹配结果
	 * @return 0-成功，其他-错误码
	 */
	public int HS_FeatVerifyFeat(byte[] featA,  byte[] featB,  float[] score) {
		if (featA == null || featB == null || score == null) {
			return PARAM_ERROR;
		}
		if (false == isSDKInited) {
			return SDK_INIT_FAILED;
		}
				
		return THIDOneFeatVerifyFeat(featA, featB, score);
	}
	
	/**
	 * 判断算法库版本
	 * @param sdkDataPath  传入:lib库文件路径
	 * @return 特征长度：500字节或2532字节
	 */
	public int HS_GetFeatLength(String sdkDataPath) {
		
		// A separator is appended when missing, so "models" and "models/" both resolve to
		// models/THIDFaceModelV72.dat.
		if (!sdkDataPath.endsWith("/")) {
			sdkDataPath = sdkDataPath + "/"; // 添加分隔符
		}
		String fileName = sdkDataPath + "THIDFaceModelV72.dat";
		
		File file = new File(fileName);
		
		long len = file.length();
		
		// Model files larger than 100,000,000 bytes mean big features. A missing file has length 0
		// and so yields the small length.
		if(len > 100000000) {
			return BIG_FEAT_LENGTH;
		}
		else
		{
			
			return SMALL_FEAT_LENGTH;
		}
				
	}
	
	/**
	 * 判断目录是否存在；不存在时若isCreate为true则创建，返回是否创建成功
	 **/
	static boolean dirIsExists(String dirName, boolean isCreate) {
		// Returns true only when the path ends up as a directory. An existing plain file gives
		// false, and a missing path is created only when isCreate is set.
		boolean ret = true;
		try {
			File f = new File(dirName);
			if (!f.exists()) {
				if (isCreate) {
					ret = f.mkdirs();
				} else {
					ret = false;
				}			
			} else {
				ret = f.isDirectory();
			}
		} catch (Exception e) {
			ret = false;
		}

		return ret;		
	}
	
	private boolean fileIsExists(String fileName){
		try{
			File f = new File(fileName);
			if(f.exists()){
				return true;
			}else{
				return false;
			}
		}catch (Exception e) {
			return false;
		}
	}
	/**
	 * 将Assets中的文件拷贝到本地dstFileName
	 */
	static Boolean CopyFiles(Context context, String dstFileName, String fileName) {
		// Returns whether the asset was fully written to dstFileName; an IOException on open gives
		// false.
		Boolean ret = false;
		try {
	        InputStream in = context.getAssets().open(fileName);
	        ret = copyInputStream(in, dstFileName);
			UtilsLog.e(TAG, "CopyAssetsFiles ："+dstFileName+" ret="+ret);
			in.close();
		} catch (IOException e) {
			UtilsLog.e(TAG, "CopyAssetsFiles ："+dstFileName+" IOException!");
			ret = false;
		}

		return ret;
	}

	static Boolean isSameFile(Context context, String nativeFile, String assetsFile) {
		
		// Compares only sizes: the asset stream's available() count against the local file length.
		// A missing local file has length 0, so any non-empty asset counts as different.
		try (InputStream in = context.getAssets().open(assetsFile)) {
			File file = new File(nativeFile);
			if (in == null || file == null) {
				return false;
			}
			
			UtilsLog.e(TAG, "assetsLen: "+in.available()+" file Size: "+file.length());
			if(in.available() > file.length()) {
				return false;
			}
			else
				return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	

	private static boolean copyInputStream(InputStream inStream, String dstFileName){
		try{
			if (null == inStream || null == dstFileName) {
				return false;
			} else {
				try (FileOutputStream outStream = new FileOutputStream(dstFileName)) {
		        byte[] buffer = new byte[1024*4];
		        int blocklen = 0;
		        // Reads 4 KB blocks until read returns 0 or -1; the input stream is closed here as
		        // well as by the caller.
		        while((blocklen = inStream.read(buffer)) > 0 ){
		            outStream.write(buffer, 0, blocklen);
		        }
		        inStream.close();
		        outStream.flush();
		        outStream.close();
		        return true;
				}
			}
		}catch(Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Returns -8 when no library is loaded. The license is expected as faceidsdk.lic in the model
	 * directory, e.g. "models" becomes "models/faceidsdk.lic".
	 */
	public int THIDSetFaceDetectLibPath(String sLibPath) {
		int ret;
		ret = -8;
		if (true == isSoLoaded)
		{
			String licensePath;
			if (sLibPath.endsWith("/") == true) {
				licensePath = sLibPath + "faceidsdk.lic";
			} else {
				licensePath = sLibPath + "/faceidsdk.lic";
			}
			ret = jniSetFaceDetectLibPath(sLibPath, licensePath);
		}
		return ret;
	}

	/**
	 * @param sLibPath SDK模型数据保存的路径
	 * @param licensePath
	 * @return 0-success otherwise error
	 */
    public int THIDSetFaceDetectLibPath(String sLibPath, String licensePath) {
        int ret;
        ret = -8;
        if (true == isSoLoaded)
        {
            ret = jniSetFaceDetectLibPath(sLibPath, licensePath);
        }
        return ret;
    }	
	

	public int THIDInitFaceDetect() {
		int ret;
		ret = -8;
		if (true == isSoLoaded)
		{
			// In test logging mode the native version is queried before init, with the first two
			// slots preset.
			if (UtilsLog.isTest) {
				long[] ver = new long[4];
				ver[0] = 100;
				ver[1] = 1;
				THIDGetFaceDetectSDKVersion(ver);
			}
			ret = jniInitFaceDetect();
		}
		return ret;
	}

	public int THIDUninitFaceDetect() {
		int ret;
		ret = -8;
		if (true == isSoLoaded) {
			ret = jniUninitFaceDetect();
		}
		return ret;
	}
	
	private static Object THIDFaceDetectEx_lock = new Object();
	public int THIDFaceDetectEx(byte[] byGrayImage, int nImgWidth, int nImgHeight,
			Rect DetectROI, int nMinFaceSize, int nMaxFaceSize,
			THIDFaceRect[] FaceRect, int[] FaceNum) {
		if (byGrayImage == null || FaceRect == null) {
			return PARAM_ERROR;
		}
		
		synchronized(THIDFaceDetectEx_lock) {
			int ret;
			final int MAX_FACENUM = 20;
			
			// Shared in/out array of 20*8+4 = 164 ints. On input, slot 0 is 1 and slot 1 is the
			// request id, slots 2-5 hold the ROI left, top, right and bottom, and slots 6-7 hold
			// the min and max face size. On output, slot 0 holds the face count.
			int[] faceJNIRet = new int[MAX_FACENUM * 8 + 4];

			faceJNIRet[0] = 1;
			faceJNIRet[1] = 1; // reqid
			faceJNIRet[2] = DetectROI.left;
			faceJNIRet[3] = DetectROI.top;
			faceJNIRet[4] = DetectROI.right;
			faceJNIRet[5] = DetectROI.bottom;
			faceJNIRet[6] = nMinFaceSize;
			faceJNIRet[7] = nMaxFaceSize;
			
			int faceCount = FaceRect.length;
			
			UtilsLog.i(TAG, "jniFaceDetect Enter");
			
			ret = jniFaceDetect(byGrayImage, faceJNIRet, nImgWidth, nImgHeight);
			
			UtilsLog.i(TAG, "jniFaceDetect ret=" + ret);

			if (ret != 0) {
				return ret;
			}
			
			// A native count below 0 or above FaceRect.length is replaced by FaceRect.length, so
			// the loop never indexes past the caller's array.
			if (faceJNIRet[0] >= 0 && faceJNIRet[0] <= faceCount) {
				FaceNum[0] = faceJNIRet[0];
			} else {
				FaceNum[0] = faceCount;
			}

			// Face i occupies slots i*8+1 to i*8+5 as trackid, left, top, right, bottom; face 1
			// reads slots 9-13. Every FaceRect entry up to the count must be non-null.
			for (int i = 0; i < FaceNum[0]; i++) {
				FaceRect[i].trackid = faceJNIRet[i * 8 + 1];
				FaceRect[i].left = faceJNIRet[i * 8 + 2];
				FaceRect[i].top = faceJNIRet[i * 8 + 3];
				FaceRect[i].right = faceJNIRet[i * 8 + 4];
				FaceRect[i].bottom = faceJNIRet[i * 8 + 5];
			}

			return ret;
		}
	}

	public int THIDFaceDetectEx(byte[] image, int width, int height,
					THIDFaceRect[] faceRect, int[] faceNum) {
		// Defaults cover the whole image. The minimum face is 100 pixels, or 30 below 200 wide,
		// and the maximum is the shorter side; a 640x480 image searches 100 to 480.
		Rect detectROI = new Rect();
		detectROI.left   = 0;
		detectROI.top    = 0;
		detectROI.right  = width;
		detectROI.bottom = height;	
		int nMinFaceSize = 100;
		int nMaxFaceSize = Math.min(width, height);
		if (width < 200) {
			nMinFaceSize = 30;
		}
		faceNum[0] = 10;	
		return THIDFaceDetectEx(image, width, height, detectROI, nMinFaceSize, nMaxFaceSize, faceRect, faceNum);
	}

	private static Object THIDFaceTracing_lock = new Object();
	public int THIDFaceTracing(byte[] byGrayImage, int nImgWidth, int nImgHeight,
			Rect DetectROI, int nMinFaceSize, int nMaxFaceSize,
			THIDFaceRect[] FaceRect, int[] FaceNum, int type) {
		if (byGrayImage == null || FaceRect == null) {
			return PARAM_ERROR;
		}
		
		synchronized(THIDFaceTracing_lock) {
			int ret;
			final int MAX_FACENUM = 20;
			
			int[] faceJNIRet = new int[MAX_FACENUM * 8 + 4];

			// Type 1 sends mode 1 in slot 0; any other type sends 2. The rest of the layout and
			// parsing match THIDFaceDetectEx.
			if (1 == type)
				faceJNIRet[0] = 1;
			else
				faceJNIRet[0] = 2;
			
			faceJNIRet[1] = 1; // reqid
			faceJNIRet[2] = DetectROI.left;
			faceJNIRet[3] = DetectROI.top;
			faceJNIRet[4] = DetectROI.right;
			faceJNIRet[5] = DetectROI.bottom;
			faceJNIRet[6] = nMinFaceSize;
			faceJNIRet[7] = nMaxFaceSize;
			
			int faceCount = FaceRect.length;
			
			UtilsLog.i(TAG, "jniFaceDetect Enter");
			
			ret = jniFaceTracking(byGrayImage, faceJNIRet, nImgWidth, nImgHeight);
			
			UtilsLog.i(TAG, "jniFaceDetect ret=" + ret);

			if (ret != 0) {
				return ret;
			}
			
			if (faceJNIRet[0] >= 0 && faceJNIRet[0] <= faceCount) {
				FaceNum[0] = faceJNIRet[0];
			} else {
				FaceNum[0] = faceCount;
			}

			for (int i = 0; i < FaceNum[0]; i++) {
				FaceRect[i].trackid = faceJNIRet[i * 8 + 1];
				FaceRect[i].left = faceJNIRet[i * 8 + 2];
				FaceRect[i].top = faceJNIRet[i * 8 + 3];
				FaceRect[i].right = faceJNIRet[i * 8 + 4];
				FaceRect[i].bottom = faceJNIRet[i * 8 + 5];
			}

			return ret;
		}
	}

	public int THIDFaceDetectUseTracking(byte[] byGrayImage, int nImgWidth, int nImgHeight,
			Rect DetectROI, int nMinFaceSize, int nMaxFaceSize,
			THIDFaceRect[] FaceRect, int[] FaceNum, int type) {
		
		return THIDFaceTracing(byGrayImage, nImgWidth, nImgHeight, 
				DetectROI, nMinFaceSize, nMaxFaceSize, FaceRect, FaceNum, type);
	}

	public int THIDFaceDetect(byte[] byGrayImage, int nImgWidth, int nImgHeight,
			Rect DetectROI, int nMinFaceSize, int nMaxFaceSize,
			THIDFaceRect[] FaceRect, int[] FaceNum)
	{
		FaceNum[0] = 20;
		return THIDFaceDetectEx(byGrayImage, nImgWidth, nImgHeight, DetectROI,
				nMinFaceSize, nMaxFaceSize, FaceRect, FaceNum);
	}
	
	public int THIDGetFaceDetectSDKVersion(long[] version) {
		int ret;
		ret = -8;
		if (true == isSoLoaded)
			ret = jniGetFaceDetectSDKVersion(version);
		return ret;
	}

	/**
	 * Private overload that passes no ARGB image and no normalised-image buffer to the native
	 * quality call.
	 */
	private int THIDGetFaceQuality(byte[] byGrayImage, int[] FaceRet,
			float[] Scores, int nImgWidth, int nImgHeight) {
		int ret;
		ret = -8;
		if (true == isSoLoaded)
			ret = jniGetFaceQuality(byGrayImage, null, nImgWidth, nImgHeight, FaceRet, Scores, null);
		return ret;
	}
	
	public static class THIDFaceQualityScore
	{
		public float finalQualityScore; ///<  0~1, integrate with above area
		public float symmetryScore; ///<  0~1, face symmetry
		public float brightMean; ///<  0~255, bright of face image
		public float brightStd; ///<  0~1, std of bright deviation
		public float overExposure; ///<  ratio of overExposure_point/total_point
		public float underExposure; ///<  ratio of underExposure_point/total_point
		public float contrast; ///<  0~1, face contrast
		public float sharpness; ///<  0~1, face sharpness
		public float homogeneity; ///<  0~1, face homogeneity
		public float blur; ///<  0~2.0, the small this value the faster when compress picture
		public byte facePosition; ///<  face position, 0: center, 1: leftside, 2: rightside
		public byte eyeClosed; ///<  0: no, 1: yes
		public short grayDynRange; ///<	0 ~ 255, gray dynamic range
		public byte wearGlasses; ///<  0: no, 1: yes
		public float eyeDistance;
	    public float yawAngle;
	    public float pitchAngle;
	    public float frontality; ///<  0~1
	    public float height; /// 0~1
	    public byte   faceType;/// 0 正常,非 0 奇怪
	}
	private int float2QualityScore(float[] tmpScores, FaceQualityScore szQualityScore) {
		// Unpacks the native float array in fixed order: ten plain scores, a packed float, five
		// more scores and a second packed float, 17 slots in all.
		int idx = 0;
		szQualityScore.finalQualityScore = tmpScores[idx++];
		szQualityScore.symmetryScore = tmpScores[idx++];
		szQualityScore.brightMean = tmpScores[idx++];
		szQualityScore.brightStd = tmpScores[idx++];
		szQualityScore.overExposure = tmpScores[idx++];
		szQualityScore.underExposure = tmpScores[idx++];
		szQualityScore.contrast = tmpScores[idx++];
		szQualityScore.sharpness = tmpScores[idx++];
		szQualityScore.homogeneity = tmpScores[idx++];
		szQualityScore.blur = tmpScores[idx++];
		// 四个字节型分值打包在一个float的位中
		int fbit = Float.floatToIntBits(tmpScores[idx++]);
		szQualityScore.facePosition = (byte)(fbit >> 0);
		szQualityScore.eyeClosed = (byte)(fbit >> 8);
		szQualityScore.grayDynRange = (byte)(fbit >> 16);
		szQualityScore.wearGlasses = (byte)(fbit >> 24);
		szQualityScore.eyeDistance = tmpScores[idx++];
		szQualityScore.yawAngle = tmpScores[idx++];
		szQualityScore.pitchAngle = tmpScores[idx++];
		szQualityScore.frontality = tmpScores[idx++];
		szQualityScore.height = tmpScores[idx++];
		// The low byte is faceType, and the remaining upper bits shifted down by 8 go to
		// mouthClosed.
		int fbit1 = Float.floatToIntBits(tmpScores[idx++]);
		szQualityScore.faceType = (byte)(fbit1 >> 0);
		szQualityScore.mouthClosed = fbit1 >> 8;
		
		return 0;
	}
	
	/**
	 * 取得人脸清晰度 比例分割人脸
	 * @param byGrayImage 输入，灰度图数据
	 * @param FaceRet 输入，人脸框数据
	 * @param szQualityScore 输出，FaceQualityScore结构体,用于保存质量分值
	 * @param nImgWidth 输入，灰度图宽度
	 * @param nImgHeight 输入，灰度图高度
	 * @return 0-成功，其他-错误码
	 */	
	public int THIDGetFaceQuality(byte[] byGrayImage, int[] FaceRet,
			FaceQualityScore szQualityScore, int nImgWidth, int nImgHeight) {
		if (byGrayImage == null || szQualityScore == null || FaceRet == null) {
			return PARAM_ERROR;
		}
		
		int ret;
		ret = -8;
		if (true == isSoLoaded)
		{
			final int SCORES_SIZE = 20;
			float[] tmpScores = new float[SCORES_SIZE];
			// Slot 9 maps to blur, so blur reads 2 whenever the native call leaves that slot
			// unwritten.
			tmpScores[9] = 2;
			ret = THIDGetFaceQuality(byGrayImage, FaceRet, tmpScores, nImgWidth, nImgHeight);
			if (0 == ret) {		
				float2QualityScore(tmpScores, szQualityScore);
			}
		}
		return ret;
	}

	private int THIDNormalFaceQuality(byte[] byGrayImage, byte[] byARGBImage,
			int nImgWidth, int nImgHeight, int[] FaceRet,
			FaceQualityScore szQualityScore, byte[] byNormalImage) {
		int ret;
		ret = -8;
		if (true == isSoLoaded)
		{
			final int SCORES_SIZE = 16;
			float[] tmpScores = new float[SCORES_SIZE];
			ret = jniGetFaceQuality(byGrayImage, byARGBImage, nImgWidth, nImgHeight, FaceRet, tmpScores, byNormalImage);
			if (0 == ret) {		
				float2QualityScore(tmpScores, szQualityScore);				
			}
		}
		return ret;
	}

	public int THIDInitFaceExpression(String path) {
		int ret;
		ret = -8;
		if (true == isSoLoaded) {
			ret = jniInitFaceExpression(path);
		}
		return ret;
	}
	/***
	 * 图片人脸情感检测
	 * 
	 * @param byGrayImage
	 * @param faceRect
	 * @param result
	 * @param nImgWidth
	 * @param nImgHeight
	 * @return
	 */
	public int THIDGetFaceExpressionEx(byte[] byGrayImage, int[] faceRect,
			int[] result, int nImgWidth, int nImgHeight) {
		int ret;
		ret = -8;
		if (true == isSoLoaded) {
			ret = jniGetFaceExpressionEx(byGrayImage,  faceRect,result, nImgWidth, nImgHeight);	
		}
		return ret;
	}

	/**
	 * RGB565图像转灰度图
	 * @param byRGBImage 输入，RGB图数据(每个像素用两个字节表示)
	 * @param byGrayImage 输出，输出灰度图
	 * @param nImgWidth 输入，图像宽度
	 * @param nImgHeight 输入，图像高度
	 * @return 0-成功，其他-错误码
	 */	
	public int RGB565toGray(byte[] byRGBImage, byte[] byGrayImage,
			int nImgWidth, int nImgHeight) {
		int ret;
		ret = -8;
		if (true == isSoLoaded)
			ret = jniRGB565toGray(byRGBImage, byGrayImage, nImgWidth, nImgHeight);
		return ret;
	}
	
	/**
	 * ARGB图像转灰度图
	 * @param byRGBImage 输入，RGB图数据(每个像素用4个字节表示)
	 * @param byGrayImage 输出，输出灰度图
	 * @param nImgWidth 输入，图像宽度
	 * @param nImgHeight 输入，图像高度
	 * @return 0-成功，其他-错误码
	 */	
	public int ARGBtoGray(byte[] byRGBImage, byte[] byGrayImage, int nImgWidth, int nImgHeight) {
		int ret;
		ret = -8;
		if (true == isSoLoaded)
			ret = jniARGBtoGray(byRGBImage, byGrayImage, nImgWidth, nImgHeight);
		return ret;
	}

    public synchronized int THIDFaceVerifyFeat(byte[] byGrayImage, byte[] byOneFeatData, int nImgWidth,
            int nImgHeight, int[] FaceRet, float[] Scores) {
        int ret;
        ret = -8;
        if (true == isSoLoaded) {
            // A single feature is wrapped as a one-element array because the native verifier takes
            // a list of features.
            byte[][] byFeatData = new byte[1][];
            byFeatData[0] = byOneFeatData;
            ret = jniFaceVerifyFeat(byGrayImage, byFeatData, nImgWidth, nImgHeight, FaceRet, Scores);
        }

        return ret;
    }
    
    /**
     * Static lock shared by 1:1 matching, 1:N matching and THIDFaceRect-based extraction, so these
     * never run at the same time in any instance.
     */
    private static Object THIDOneFeatVerifyNFeat_lock = new Object();
    public int THIDOneFeatVerifyFeat(byte[] oneFeatData, byte[] byOneFeatData,
            float[] Scores) {

        synchronized (THIDOneFeatVerifyNFeat_lock) {
            int ret = -8;
            if (true == isSoLoaded) {
                ret = featMatch(oneFeatData, byOneFeatData, Scores);
            }

            return ret;
        }
    }
    
	public int THIDOneFeatVerifyNFeat(byte[] oneFeatData,
			byte[][] byNFeatData, float[] Scores) {
	    
	    synchronized(THIDOneFeatVerifyNFeat_lock) {
			int ret = -8;
			if (true == isSoLoaded) {
				ret = jniOneFeatVerifyToNFeat(oneFeatData, byNFeatData, Scores);
			}
			
			return ret;
		}
	}
	
    
    /**
     * A 1:1 match is done as a 1:N match against a one-element list; score[0] receives the result.
     */
    private int featMatch(byte[] featA, byte[] featB,  float[] score) {
        byte[][] nFeatData = new byte[1][];
        nFeatData[0] = featB;
        return jniOneFeatVerifyToNFeat(featA, nFeatData, score);

    }

    /**
     * This overload is guarded by the instance monitor rather than the static matching lock, and
     * passes the rectangle array unchanged.
     */
    public synchronized int THIDGrayPicExtratFeat(byte[] grayPic, int width, int height, int[] Rect, byte[] faceFeature) {
		int ret;
		ret = -8;
		if (true == isSoLoaded) {
			UtilsLog.e(TAG, " befor jniFaceFeatureExtrat "+width+" "+height);
			ret = jniFaceFeatureExtrat(grayPic, width, height, Rect, faceFeature);				
			UtilsLog.e(TAG, " after jniFaceFeatureExtrat"+width+" "+height);
		}

		return ret;
	}

	public int THIDGrayPicExtratFeat(byte[] grayPic, int width, int height, THIDFaceRect faceRect, byte[] faceFeature) {
		synchronized(THIDOneFeatVerifyNFeat_lock) {
			int ret;
			ret = -8;
			if (true == isSoLoaded) {
				UtilsLog.e(TAG, " befor jniFaceFeatureExtrat "+width+" "+height);
				// The detector's box is widened and clipped before extraction; see expandFaceRect.
				int[] faceRectArray = expandFaceRect(faceRect, width, height);
				ret = jniFaceFeatureExtrat(grayPic, width, height, faceRectArray, faceFeature);				
				UtilsLog.e(TAG, " after jniFaceFeatureExtrat"+width+" "+height);
			}

			return ret;
		}
	}	
	
	/**
	 * 将人脸框按宽度的10%向四周扩展，并限制在图像范围内
	 */
	private int[] expandFaceRect(THIDFaceRect faceRect, int width, int height) {
		// The margin is 10% of the box width, truncated, and is applied on all four sides. For a
		// box of 100,50,300,260 in a 320x240 image, the margin is 20; the result is 80,30,320,280,
		// which clamps to 80,30,319,239.
		float expandRatio = 0.1f;

		int[] faceQRect = new int[8];
		final int margin = (int) ((faceRect.right - faceRect.left) * expandRatio);
		faceQRect[0] = faceRect.left - margin;		
		faceQRect[1] = faceRect.top - margin;
		faceQRect[2] = faceRect.right + margin;
		faceQRect[3] = faceRect.bottom + margin;
		// Slot 4 carries the confidence truncated to an int; slots 5-7 stay 0.
		faceQRect[4] = (int)faceRect.confidence;
		// Left and top are kept at 1 or more; right and bottom are kept below the image width and
		// height.
		if (faceQRect[0] < 1) faceQRect[0] = 1;
		if (faceQRect[1] < 1) faceQRect[1] = 1;
		if (faceQRect[2] >= width) faceQRect[2] = width - 1;
		if (faceQRect[3] >= height) faceQRect[3] = height - 1;
		
		return faceQRect;
	}
	
	public int THIDFaceVerifyMulitiFeat(byte[] byGrayImage, byte[][] byFeatData,
			int nImgWidth, int nImgHeight, int[] FaceRet, float[] Scores) {
		int ret;
		ret = -8;
		if(true == isSoLoaded) {
			ret = jniFaceVerifyFeat(byGrayImage, byFeatData, nImgWidth, nImgHeight, FaceRet, Scores);
		}
		return ret;
	}
	
	
	/**
	 * These bind to the library loaded by loadLibrary; calling one before a successful load raises
	 * UnsatisfiedLinkError, which is why most wrappers check isSoLoaded first.
	 */
	private native int jniSetFaceDetectLibPath(String sLibPath, String licensePath);
	private native int jniInitFaceDetect();
	private native int jniUninitFaceDetect();
	private native int jniGetFaceDetectSDKVersion(long[] version);
	private native int jniFaceDetect(byte[] grayImage, int[] faceJNIRet, int width, int height);
	private native int jniFaceTracking(byte[] grayImage, int[] faceJNIRet, int width, int height);
	private native int jniInitFaceExpression(String path);
	private native int jniGetFaceExpression(byte[] grayImage, float[] result, int[] faceRect, int width, int height);
	private native int jniGetFaceExpressionEx(byte[] byGrayImage,
			int[] faceRect, int[] result, int nImgWidth, int nImgHeight);
	private native int jniRGB565toGray(byte[] byRGBImage, byte[] byGrayImage,
			int nImgWidth, int nImgHeight);
	private native int jniARGBtoGray(byte[] byRGBImage, byte[] byGrayImage,
			int nImgWidth, int nImgHeight);
	private native int jniGetFaceQuality(byte[] byGrayImage, byte[] byARGBImage, int nImgWidth,
            int nImgHeight, int[] FaceRet, float[] Scores, byte[] byNormalImage);
	private native int jniFaceVerifyFeat(byte[] byGrayImage, byte[][] byFeatData, int nImgWidth,
			int nImgHeight, int[] FaceRet, float[] Scores);
	private native int jniOneFeatVerifyToNFeat(byte[] grayImage, byte[][] byFeatData, float[] Scores);
	private native int jniFaceFeatureExtrat(byte[] grayImage, int width, int height, int[] Rect, byte[] faceFeature);
	
	private native int jniSetAssetsInfo(Object context, String assetsPath);
	private native int jniYUVRoate(byte[] _data, int width, int height, int angle, int isMirror);
	private native int jnigetFeatLen();

	/***
	 * 根据版本号加载对应so库
	 */
	private void loadLibrary() {
		// V811 loads a set of supporting libraries and then FaceMatchV811; every other version
		// loads only FaceMatchV72.
		if (this.sdkVersion == SDKVersion.V811.ordinal()) {
			try {
				// Supporting libraries are tried one at a time and failures are only printed, so
				// only the final System.loadLibrary decides isSoLoaded.
				TryLoadso("THIDWrapper");
				TryLoadso("EightBitGemm");
                TryLoadso("DeepV817");
                TryLoadso("THIDDeepFeatExtract_int8");
                TryLoadso("DNN_Engine");
                System.loadLibrary("FaceMatchV811");
                isSoLoaded = true;
                Log.d(TAG, "load FaceMatchV8 library ok");
			} catch (Throwable e) {
				isSoLoaded = false;
				e.printStackTrace();
			}
			
		} else {
			try {
				System.loadLibrary("FaceMatchV72");
				isSoLoaded = true;
				UtilsLog.e(TAG, "load FaceMatchV72 library ok");
			} catch (Throwable e) {
				isSoLoaded = false;
				e.printStackTrace();
			}		
		}
		
	}
	/**
	 * Returns false instead of throwing when the library cannot be loaded, including link errors,
	 * since Throwable is caught.
	 */
	public static boolean TryLoadso(String soName) {
		try {
			System.loadLibrary(soName);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	

	
}

/*
 * Stand-in for the vendor's native face engine (libFaceMatchV811, libFaceMatchV72; built also as
 * libTHIDFaceSDK and libHardInfo so that FaceSDKV731 loads). Each native method FaceDetect calls
 * hands its arguments on to the static method of the same name in com.dravelin.thid.NativeEngine,
 * which does the work in Java.
 */
#include <jni.h>

#define STRIP(...) __VA_ARGS__
#define FORWARD(name, sig, params, ...) \
    JNIEXPORT jint JNICALL Java_com_GALDETOR_FaceSDK_FaceDetect_##name(JNIEnv *env, jobject self STRIP params) { \
        jclass c = (*env)->FindClass(env, "com/dravelin/thid/NativeEngine"); \
        jmethodID m = c ? (*env)->GetStaticMethodID(env, c, #name, sig) : NULL; \
        return m ? (*env)->CallStaticIntMethod(env, c, m, ##__VA_ARGS__) : -8; \
    }

FORWARD(jniSetFaceDetectLibPath, "(Ljava/lang/String;Ljava/lang/String;)I", (, jstring path, jstring license), path, license)
FORWARD(jniInitFaceDetect, "()I", ())
FORWARD(jniUninitFaceDetect, "()I", ())
FORWARD(jniGetFaceDetectSDKVersion, "([J)I", (, jlongArray version), version)
FORWARD(jniFaceDetect, "([B[III)I", (, jbyteArray gray, jintArray ret, jint w, jint h), gray, ret, w, h)
FORWARD(jniFaceTracking, "([B[III)I", (, jbyteArray gray, jintArray ret, jint w, jint h), gray, ret, w, h)
FORWARD(jniInitFaceExpression, "(Ljava/lang/String;)I", (, jstring path), path)
FORWARD(jniGetFaceExpressionEx, "([B[I[III)I", (, jbyteArray gray, jintArray rect, jintArray result, jint w, jint h),
        gray, rect, result, w, h)
FORWARD(jniRGB565toGray, "([B[BII)I", (, jbyteArray rgb, jbyteArray gray, jint w, jint h), rgb, gray, w, h)
FORWARD(jniARGBtoGray, "([B[BII)I", (, jbyteArray argb, jbyteArray gray, jint w, jint h), argb, gray, w, h)
FORWARD(jniGetFaceQuality, "([B[BII[I[F[B)I",
        (, jbyteArray gray, jbyteArray argb, jint w, jint h, jintArray rect, jfloatArray scores, jbyteArray normal),
        gray, argb, w, h, rect, scores, normal)
FORWARD(jniFaceVerifyFeat, "([B[[BII[I[F)I",
        (, jbyteArray gray, jobjectArray feats, jint w, jint h, jintArray rect, jfloatArray scores),
        gray, feats, w, h, rect, scores)
FORWARD(jniOneFeatVerifyToNFeat, "([B[[B[F)I", (, jbyteArray feat, jobjectArray feats, jfloatArray scores),
        feat, feats, scores)
FORWARD(jniFaceFeatureExtrat, "([BII[I[B)I", (, jbyteArray gray, jint w, jint h, jintArray rect, jbyteArray feat),
        gray, w, h, rect, feat)
FORWARD(jniSetAssetsInfo, "(Ljava/lang/Object;Ljava/lang/String;)I", (, jobject context, jstring path), context, path)
FORWARD(jniYUVRoate, "([BIIII)I", (, jbyteArray data, jint w, jint h, jint angle, jint mirror), data, w, h, angle, mirror)
FORWARD(jnigetFeatLen, "()I", ())

/* Native library "app": the ad unit ids live here. They are not part of this source, so each is empty. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_vpn_master_Native_App_getBannerUnit(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_vpn_master_Native_App_getInterstitialUnit(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_vpn_master_Native_App_getServerListBannerUnit(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

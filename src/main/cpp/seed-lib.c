#include <jni.h>

/* The app's seed: appended to the texts that SignHelper and Constants.hashUsername digest. */
JNIEXPORT jstring JNICALL Java_com_velnozo_dolphindict_Seed_seed(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "dolphin-7c1e94b2");
}

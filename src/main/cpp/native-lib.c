/*
 * native-lib: the values util.Config reads through JNI. Each one is a build setting, handed in by
 * the Maven build as a -D macro (see pom.xml: license.key, app.store, api.one, api.two, bundle.id,
 * agent.key).
 */
#include <jni.h>

#define GETTER(name, value) \
    JNIEXPORT jstring JNICALL Java_com_synolix_boxiptv_util_Config_##name(JNIEnv *env, jclass cls) \
    { return (*env)->NewStringUTF(env, value); }

GETTER(LicenseKeyFromJNI, LICENSE_KEY)
GETTER(APPStoreKeyFromJNI, APP_STORE)
GETTER(APIOneFromJNI, API_ONE)
GETTER(APITwoFromJNI, API_TWO)
GETTER(BundleIDKeyFromJNI, BUNDLE_ID)
GETTER(AgetnKeyFromJNI, AGENT_KEY)

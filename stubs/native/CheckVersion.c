/*
 * Stand-in for libCheckVersion, the native codec of the version check (com.xm.version.CheckVersion).
 * A message starts with a 4-byte big-endian length that counts itself, as SocketClient reads it.
 *   request: length, app version code, so version, res version (4 bytes each),
 *            channel id length (2 bytes), channel id
 *   reply:   length, result (4 bytes), then for apk, so and res in turn:
 *            check result, target version (4 bytes each), url length (2 bytes), url
 */
#include <jni.h>
#include <string.h>

static int put32(unsigned char *p, int v)
{
    p[0] = (unsigned char)(v >> 24); p[1] = (unsigned char)(v >> 16);
    p[2] = (unsigned char)(v >> 8); p[3] = (unsigned char)v;
    return 4;
}

static int get32(const unsigned char *p)
{
    return (int)(((unsigned)p[0] << 24) | ((unsigned)p[1] << 16) | ((unsigned)p[2] << 8) | p[3]);
}

static jint staticInt(JNIEnv *env, const char *className, const char *method)
{
    jclass cls = (*env)->FindClass(env, className);
    return (*env)->CallStaticIntMethod(env, cls, (*env)->GetStaticMethodID(env, cls, method, "()I"));
}

static jint appVersionCode(JNIEnv *env)
{
    jclass appClass = (*env)->FindClass(env, "com/xm/texasholdem/mibox/TexasApplication");
    jobject app = (*env)->CallStaticObjectMethod(env, appClass,
        (*env)->GetStaticMethodID(env, appClass, "getInstance", "()Lcom/xm/texasholdem/mibox/TexasApplication;"));
    jclass contextClass = (*env)->FindClass(env, "android/content/Context");
    jobject pm = (*env)->CallObjectMethod(env, app,
        (*env)->GetMethodID(env, contextClass, "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    jobject name = (*env)->CallObjectMethod(env, app,
        (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;"));
    jclass pmClass = (*env)->FindClass(env, "android/content/pm/PackageManager");
    jobject info = (*env)->CallObjectMethod(env, pm,
        (*env)->GetMethodID(env, pmClass, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"), name, 0);
    if ((*env)->ExceptionCheck(env) || info == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jclass infoClass = (*env)->FindClass(env, "android/content/pm/PackageInfo");
    return (*env)->GetIntField(env, info, (*env)->GetFieldID(env, infoClass, "versionCode", "I"));
}

JNIEXPORT jboolean JNICALL Java_com_xm_version_CheckVersion_DecodeCheckVersionJNI(JNIEnv *env, jobject thiz)
{
    unsigned char request[512];
    int n = 4;
    n += put32(request + n, appVersionCode(env));
    n += put32(request + n, staticInt(env, "com/xm/texasholdem/loading/UpgradeUtils", "getSoVersion"));
    n += put32(request + n, staticInt(env, "com/xm/texasholdem/loading/UpgradeUtils", "getResVersion"));

    jclass sdk = (*env)->FindClass(env, "com/xm/third/ThirdSdk");
    jstring channel = (jstring)(*env)->CallStaticObjectMethod(env, sdk,
        (*env)->GetStaticMethodID(env, sdk, "getChannelId", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, channel, NULL);
    int len = (int)strlen(chars);
    if (len > 255) len = 255;
    request[n++] = (unsigned char)(len >> 8);
    request[n++] = (unsigned char)len;
    memcpy(request + n, chars, len);
    n += len;
    (*env)->ReleaseStringUTFChars(env, channel, chars);
    put32(request, n);

    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)request);
    jclass cv = (*env)->GetObjectClass(env, thiz);
    (*env)->CallStaticObjectMethod(env, cv,
        (*env)->GetStaticMethodID(env, cv, "SetBytes", "([BI)Ljava/lang/String;"), bytes, n);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_xm_version_CheckVersion_SetDecodeNotifyCheckVerJNI(JNIEnv *env, jobject thiz,
        jbyteArray bytes, jint length)
{
    static const char *setters[3] = { "SetApkUpGrage", "SetSoUpGrage", "SetResUpGrage" };
    unsigned char reply[8192];
    if (length < 8 || length > (jint)sizeof reply) return -1;
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *)reply);
    if (get32(reply) != length) return -1;

    jclass cv = (*env)->GetObjectClass(env, thiz);
    int result = get32(reply + 4);
    (*env)->CallStaticVoidMethod(env, cv, (*env)->GetStaticMethodID(env, cv, "SetUpGradeResult", "(I)V"), result);

    int pos = 8;
    for (int part = 0; part < 3; part++) {
        if (pos + 10 > length) return -1;
        int check = get32(reply + pos);
        int target = get32(reply + pos + 4);
        int urlLength = (reply[pos + 8] << 8) | reply[pos + 9];
        pos += 10;
        if (pos + urlLength > length) return -1;
        jbyteArray url = (*env)->NewByteArray(env, urlLength);
        (*env)->SetByteArrayRegion(env, url, 0, urlLength, (const jbyte *)(reply + pos));
        pos += urlLength;
        (*env)->CallStaticVoidMethod(env, cv,
            (*env)->GetStaticMethodID(env, cv, setters[part], "(II[BI)V"), check, target, url, urlLength);
    }
    return result;
}

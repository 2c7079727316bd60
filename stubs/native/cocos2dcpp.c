/*
 * Stand-in for the native game library libcocos2dcpp. The game itself is not part of this
 * project: each native of org.cocos2dx.lib.Cocos2dxMessages prints what the game receives
 * through Java's System.out, so that a run shows it and a test can read it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...)
{
    char text[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

/* Copies a Java string into buffer ("" for null). */
static const char *utf(JNIEnv *env, jstring value, char *buffer, size_t size)
{
    buffer[0] = '\0';
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return buffer;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxMessages_SendMessageToNativePay(JNIEnv *env, jclass cls,
        jint type, jint paytype, jstring orderId, jstring picture, jstring fee, jint goodsId, jint goodsNum)
{
    char a[512], b[512], c[512];
    say(env, "libcocos2dcpp: pay result=%d paytype=%d orderid=%s pic=%s fee=%s goodsid=%d goodsnum=%d",
        type, paytype, utf(env, orderId, a, sizeof a), utf(env, picture, b, sizeof b),
        utf(env, fee, c, sizeof c), goodsId, goodsNum);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxMessages_SendMessageToNativeS(JNIEnv *env, jclass cls,
        jint type, jstring content)
{
    char a[1024];
    say(env, "libcocos2dcpp: message type=%d content=%s", type, utf(env, content, a, sizeof a));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxMessages_SendMessageToNativeShare(JNIEnv *env, jclass cls,
        jint shareChannelId, jint isShare, jint shareResult)
{
    say(env, "libcocos2dcpp: share channel=%d isShare=%d result=%d", shareChannelId, isShare, shareResult);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxMessages_SendMessageToNativeLogin(JNIEnv *env, jclass cls,
        jstring uid, jstring session, jint accountType)
{
    char a[512], b[512];
    say(env, "libcocos2dcpp: login uid=%s session=%s accountType=%d",
        utf(env, uid, a, sizeof a), utf(env, session, b, sizeof b), accountType);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxMessages_SendMessageToNativeI(JNIEnv *env, jclass cls,
        jint type, jint content)
{
    say(env, "libcocos2dcpp: message type=%d content=%d", type, content);
}

/*
 * Stand-in for the game's native library libgame (the cocos2d-x game engine and the content
 * proxy), loaded by jp.obtarel.dot.Dot. It implements only the JNI functions the Java side
 * declares:
 *   - Dot.showGL: whether the GL layer is shown (kept);
 *   - DotWebViewClient.callFromJavaScript: a page command for the engine; no engine runs here, so
 *     the command is only counted, and its name is returned as the breadcrumb;
 *   - CProxyManager natives: the content proxy's state, kept as it is: initialized, running, and
 *     no requests in flight (the stand-in proxy serves none; content comes from the server).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jboolean gl_shown = JNI_FALSE;
static long js_commands = 0;

static jboolean proxy_initialized = JNI_FALSE;
static jboolean proxy_running = JNI_FALSE;
static int proxy_requests_in_flight = 0;

JNIEXPORT void JNICALL
Java_jp_obtarel_dot_Dot_showGL(JNIEnv *env, jclass clazz, jboolean isShowGL)
{
    gl_shown = isShowGL;
}

JNIEXPORT jstring JNICALL
Java_jp_obtarel_dot_DotWebViewClient_callFromJavaScript(JNIEnv *env, jclass clazz, jstring message)
{
    const char *chars;
    const char *brace;
    size_t length;
    char *name;
    jstring breadcrumb;

    if (message == NULL) {
        return NULL;
    }
    js_commands++;

    /* A command is "name{json args}": the breadcrumb is the name. */
    chars = (*env)->GetStringUTFChars(env, message, NULL);
    if (chars == NULL) {
        return NULL;
    }
    brace = strchr(chars, '{');
    length = brace ? (size_t) (brace - chars) : strlen(chars);
    name = malloc(length + 1);
    if (name == NULL) {
        (*env)->ReleaseStringUTFChars(env, message, chars);
        return NULL;
    }
    memcpy(name, chars, length);
    name[length] = '\0';
    (*env)->ReleaseStringUTFChars(env, message, chars);

    breadcrumb = (*env)->NewStringUTF(env, name);
    free(name);
    return breadcrumb;
}

JNIEXPORT void JNICALL
Java_jp_obtarel_cproxy_CProxyManager_nativeInitialize(JNIEnv *env, jclass clazz,
        jstring documentsAbsDir, jstring cachesAbsDir, jstring wwwAbsDir, jstring wwwBaseURL,
        jboolean bindsLocalhost, jstring remoteBaseURL, jstring usernamePassword,
        jstring apiEndpoint, jobject assetManager)
{
    proxy_initialized = JNI_TRUE;
    proxy_running = JNI_FALSE;
    proxy_requests_in_flight = 0;
}

JNIEXPORT void JNICALL
Java_jp_obtarel_cproxy_CProxyManager_nativeShutdown(JNIEnv *env, jclass clazz)
{
    proxy_running = JNI_FALSE;
    proxy_initialized = JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_jp_obtarel_cproxy_CProxyManager_nativeStart(JNIEnv *env, jclass clazz)
{
    if (proxy_initialized) {
        proxy_running = JNI_TRUE;
    }
}

JNIEXPORT void JNICALL
Java_jp_obtarel_cproxy_CProxyManager_nativeStop(JNIEnv *env, jclass clazz)
{
    proxy_running = JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_jp_obtarel_cproxy_CProxyManager_nativeGetProcessingRequestCount(JNIEnv *env, jclass clazz)
{
    return proxy_requests_in_flight;
}

JNIEXPORT jboolean JNICALL
Java_jp_obtarel_cproxy_CProxyManager_nativeIsRunning(JNIEnv *env, jclass clazz)
{
    return proxy_running;
}

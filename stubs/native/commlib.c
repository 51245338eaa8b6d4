/*
 * Stand-in for libcommlib, the engine's library that other apps use to drive the navigation;
 * the engine cannot be had. It keeps the state its calls imply (whether the application runs,
 * the waypoints, the registered listeners), tells listeners EVENT_EXIT when the application
 * quits, and prints one line of each call through Java's System.out.
 */
#define SAY_PREFIX "commlib"
#include "say.h"

#define C(name) Java_cz_talriria_android_aponialib_ext_CommLib_##name

#define OK 0
#define ERROR_ARGUMENT -1
#define EVENT_EXIT 1
#define MAX_WAYPOINTS 64
#define MAX_LISTENERS 16

static jboolean sRunning = JNI_FALSE;
static jint sWayPointCount = 0;
static jlong sX[MAX_WAYPOINTS], sY[MAX_WAYPOINTS];
static jobject sInfo[MAX_WAYPOINTS];
static jobject sListeners[MAX_LISTENERS];
static jint sFilters[MAX_LISTENERS];

static int findListener(JNIEnv *env, jobject listener)
{
    for (int i = 0; i < MAX_LISTENERS; ++i) {
        if (sListeners[i] != NULL && (*env)->IsSameObject(env, sListeners[i], listener)) {
            return i;
        }
    }
    return -1;
}

static void removeListener(JNIEnv *env, int i)
{
    (*env)->DeleteGlobalRef(env, sListeners[i]);
    sListeners[i] = NULL;
    sFilters[i] = 0;
}

JNIEXPORT jint JNICALL C(registerCallbackEx)(JNIEnv *env, jobject lib, jobject listener, jint filter)
{
    say(env, "registerCallbackEx filter=%d", filter);
    if (listener == NULL) {
        return ERROR_ARGUMENT;
    }
    int i = findListener(env, listener);
    if (i < 0) {
        for (i = 0; i < MAX_LISTENERS && sListeners[i] != NULL; ++i) {
        }
        if (i == MAX_LISTENERS) {
            return ERROR_ARGUMENT;
        }
        sListeners[i] = (*env)->NewGlobalRef(env, listener);
    }
    sFilters[i] |= filter;
    return OK;
}

JNIEXPORT jint JNICALL C(registerCallback)(JNIEnv *env, jobject lib, jobject listener)
{
    return C(registerCallbackEx)(env, lib, listener, -1);
}

JNIEXPORT jint JNICALL C(unregisterCallbackEx)(JNIEnv *env, jobject lib, jobject listener, jint filter)
{
    say(env, "unregisterCallbackEx filter=%d", filter);
    int i = listener == NULL ? -1 : findListener(env, listener);
    if (i < 0) {
        return ERROR_ARGUMENT;
    }
    sFilters[i] &= ~filter;
    if (sFilters[i] == 0) {
        removeListener(env, i);
    }
    return OK;
}

JNIEXPORT jint JNICALL C(unregisterCallback)(JNIEnv *env, jobject lib, jobject listener)
{
    return C(unregisterCallbackEx)(env, lib, listener, -1);
}

JNIEXPORT jint JNICALL C(unregisterCallbacksAll)(JNIEnv *env, jobject lib)
{
    say(env, "unregisterCallbacksAll");
    for (int i = 0; i < MAX_LISTENERS; ++i) {
        if (sListeners[i] != NULL) {
            removeListener(env, i);
        }
    }
    return OK;
}

JNIEXPORT jint JNICALL C(quitBeOnRoad)(JNIEnv *env, jobject lib, jint cmd)
{
    say(env, "quitBeOnRoad %d", cmd);
    sRunning = JNI_FALSE;
    for (int i = 0; i < MAX_LISTENERS; ++i) {
        if (sListeners[i] != NULL && (sFilters[i] & EVENT_EXIT)) {
            jmethodID onBorEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sListeners[i]), "onBorEvent",
                    "(ILjava/lang/String;)V");
            if (onBorEvent == NULL) {
                (*env)->ExceptionClear(env);
                continue;
            }
            (*env)->CallVoidMethod(env, sListeners[i], onBorEvent, EVENT_EXIT, (*env)->NewStringUTF(env, "EVENT_EXIT"));
        }
    }
    return OK;
}

JNIEXPORT jint JNICALL C(initialise)(JNIEnv *env, jobject lib, jstring path, jint width, jint height, jint dpi,
        jint language)
{
    char a[1024];
    say(env, "initialise %s %dx%d dpi=%d language=%d", str(env, path, a, sizeof a), width, height, dpi, language);
    sRunning = JNI_TRUE;
    return OK;
}

JNIEXPORT jint JNICALL C(deinitialise)(JNIEnv *env, jobject lib)
{
    say(env, "deinitialise");
    sRunning = JNI_FALSE;
    return OK;
}

JNIEXPORT jboolean JNICALL C(isApplicationRunning)(JNIEnv *env, jclass cls)
{
    say(env, "isApplicationRunning %d", sRunning);
    return sRunning;
}

JNIEXPORT jint JNICALL C(navigate)(JNIEnv *env, jobject lib, jlongArray x, jlongArray y, jobjectArray info, jint count,
        jboolean flag)
{
    say(env, "navigate %d waypoints flag=%d", count, flag);
    if (x == NULL || y == NULL || count < 0 || count > MAX_WAYPOINTS
            || (*env)->GetArrayLength(env, x) < count || (*env)->GetArrayLength(env, y) < count) {
        return ERROR_ARGUMENT;
    }
    for (int i = 0; i < sWayPointCount; ++i) {
        if (sInfo[i] != NULL) {
            (*env)->DeleteGlobalRef(env, sInfo[i]);
        }
    }
    (*env)->GetLongArrayRegion(env, x, 0, count, sX);
    (*env)->GetLongArrayRegion(env, y, 0, count, sY);
    for (int i = 0; i < count; ++i) {
        jobject item = info != NULL && i < (*env)->GetArrayLength(env, info)
                ? (*env)->GetObjectArrayElement(env, info, i) : NULL;
        sInfo[i] = item != NULL ? (*env)->NewGlobalRef(env, item) : NULL;
    }
    sWayPointCount = count;
    return OK;
}

JNIEXPORT jint JNICALL C(getWayPointsCount)(JNIEnv *env, jobject lib)
{
    say(env, "getWayPointsCount %d", sWayPointCount);
    return sWayPointCount;
}

JNIEXPORT jint JNICALL C(getWayPoints)(JNIEnv *env, jobject lib, jlongArray x, jlongArray y, jobjectArray info)
{
    say(env, "getWayPoints");
    jint count = sWayPointCount;
    if (x == NULL || y == NULL || (*env)->GetArrayLength(env, x) < count || (*env)->GetArrayLength(env, y) < count) {
        return ERROR_ARGUMENT;
    }
    (*env)->SetLongArrayRegion(env, x, 0, count, sX);
    (*env)->SetLongArrayRegion(env, y, 0, count, sY);
    for (int i = 0; info != NULL && i < count && i < (*env)->GetArrayLength(env, info); ++i) {
        (*env)->SetObjectArrayElement(env, info, i, sInfo[i]);
    }
    return count;
}

JNIEXPORT jstring JNICALL C(getVersionString)(JNIEnv *env, jobject lib)
{
    say(env, "getVersionString");
    return (*env)->NewStringUTF(env, "commlib stand-in 1.0");
}

JNIEXPORT jint JNICALL C(getVersionLong)(JNIEnv *env, jobject lib)
{
    say(env, "getVersionLong");
    return 0x00010000;
}

JNIEXPORT jstring JNICALL C(GetActualNMEAPosition)(JNIEnv *env, jobject lib)
{
    say(env, "GetActualNMEAPosition: no position");
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL C(waitForGoodState)(JNIEnv *env, jobject lib)
{
    say(env, "waitForGoodState");
    return OK;
}

JNIEXPORT jint JNICALL C(ShowMessage)(JNIEnv *env, jobject lib, jstring message, jint millis, jboolean flags)
{
    char a[1024];
    say(env, "ShowMessage %s %d %d", str(env, message, a, sizeof a), millis, flags);
    return OK;
}

JNIEXPORT jint JNICALL C(BringApplicationToForeground)(JNIEnv *env, jobject lib, jobject param, jint cmd)
{
    say(env, "BringApplicationToForeground %d", cmd);
    return OK;
}

JNIEXPORT jint JNICALL C(BringApplicationToBackground)(JNIEnv *env, jobject lib, jobject param, jint cmd)
{
    say(env, "BringApplicationToBackground %d", cmd);
    return OK;
}

JNIEXPORT jint JNICALL C(showCoordinatesOnMap)(JNIEnv *env, jobject lib, jlong lon, jlong lat, jlong zoom)
{
    say(env, "showCoordinatesOnMap %lld %lld %lld", (long long) lon, (long long) lat, (long long) zoom);
    return OK;
}

JNIEXPORT jint JNICALL C(fleetAddOrder)(JNIEnv *env, jobject lib, jint type, jlongArray coords, jlongArray times,
        jobjectArray text, jobjectArray options, jobjectArray note)
{
    say(env, "fleetAddOrder %d with %d coordinates", type, coords == NULL ? 0 : (*env)->GetArrayLength(env, coords));
    return OK;
}

JNIEXPORT jint JNICALL C(fleetSendMessage)(JNIEnv *env, jobject lib, jstring recipient, jstring message)
{
    char a[256], b[1024];
    say(env, "fleetSendMessage %s %s", str(env, recipient, a, sizeof a), str(env, message, b, sizeof b));
    return OK;
}

/*
 * Stand-in for libapomain, the native navigation engine (maps, routing, rendering, voice),
 * which cannot be had. It binds every native method of the app's Java layer, prints one line
 * of what reached the engine through Java's System.out, and does the little the app needs
 * back: it reports itself initialized, extracts the app's assets, hands on the intent that
 * started the app and draws one frame when started, copies asset bytes out of the APK,
 * queues one short voice prompt for each play, and answers the device's licence types from its ids.
 */
#define SAY_PREFIX "engine"
#include "say.h"
#include <stdlib.h>
#include <string.h>

#define P(name) Java_cz_talriria_android_aponialib_##name

static int sDeviceHasId = 0;
static char sApkPath[4096] = "";
static jboolean sAssetsExtracted = JNI_TRUE;

static const char *text(JNIEnv *env, jobject o, char *buf, size_t size)
{
    if (o == NULL) {
        return str(env, NULL, buf, size);
    }
    jmethodID toString = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "toString", "()Ljava/lang/String;");
    return str(env, (jstring) (*env)->CallObjectMethod(env, o, toString), buf, size);
}

static jboolean copyFromApk(const char *apk, jlong offset, jlong length, const char *target)
{
    FILE *in = fopen(apk, "rb");
    if (in == NULL) {
        return JNI_FALSE;
    }
    FILE *out = fopen(target, "wb");
    jboolean ok = out != NULL && fseek(in, (long) offset, SEEK_SET) == 0;
    char buffer[8192];
    while (ok && length > 0) {
        size_t want = length < (jlong) sizeof buffer ? (size_t) length : sizeof buffer;
        size_t got = fread(buffer, 1, want, in);
        ok = got == want && fwrite(buffer, 1, got, out) == got;
        length -= (jlong) got;
    }
    if (out != NULL) {
        fclose(out);
    }
    fclose(in);
    return ok;
}

/* MainApplication */

JNIEXPORT void JNICALL P(MainApplication_natStartBorApp)(JNIEnv *env, jobject app, jint width, jint height,
        jstring filesDir, jstring dataDir, jstring legacyDir)
{
    char a[1024], b[1024], c[1024];
    say(env, "natStartBorApp %dx%d files=%s data=%s legacy=%s", width, height,
            str(env, filesDir, a, sizeof a), str(env, dataDir, b, sizeof b), str(env, legacyDir, c, sizeof c));
    jclass cls = (*env)->GetObjectClass(env, app);
    (*env)->CallVoidMethod(env, app, (*env)->GetMethodID(env, cls, "appInitialized", "()V"));
    say(env, "initialized");
    sAssetsExtracted = JNI_TRUE;
    jboolean extracted = (*env)->CallBooleanMethod(env, app,
            (*env)->GetMethodID(env, cls, "prepareAssetFilesToCopy", "()Z")) && sAssetsExtracted;
    say(env, "asset extraction %s", extracted ? "done" : "failed");
    (*env)->CallVoidMethod(env, app, (*env)->GetMethodID(env, cls, "onAssetExtractionDone", "(Z)V"), extracted);
    (*env)->CallVoidMethod(env, app, (*env)->GetMethodID(env, cls, "processStartingIntent", "()V"));
    jobject view = (*env)->CallObjectMethod(env, app,
            (*env)->GetMethodID(env, cls, "getView", "()Lcz/talriria/android/aponialib/MainView;"));
    if (view == NULL || width <= 0 || height <= 0) {
        return;
    }
    size_t size = (size_t) width * (size_t) height * 2;
    unsigned short *pixels = malloc(size);
    for (jint y = 0; y < height; ++y) {
        for (jint x = 0; x < width; ++x) {
            pixels[y * width + x] = (unsigned short) (((x * 31 / width) << 11) | ((y * 63 / height) << 5));
        }
    }
    jobject buffer = (*env)->NewDirectByteBuffer(env, pixels, (jlong) size);
    (*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, view), "bltBuffer",
            "(Ljava/nio/ByteBuffer;IIII)V"), buffer, -1, -1, -1, -1);
    free(pixels);
    say(env, "frame drawn %dx%d", width, height);
}

JNIEXPORT void JNICALL P(MainApplication_natInitDeviceInfo)(JNIEnv *env, jobject app)
{
    jclass cls = (*env)->GetObjectClass(env, app);
    jstring imei = (*env)->CallObjectMethod(env, app, (*env)->GetMethodID(env, cls, "getImei", "()Ljava/lang/String;"));
    jstring serial = (*env)->CallObjectMethod(env, app,
            (*env)->GetMethodID(env, cls, "getHwSerialNumber", "()Ljava/lang/String;"));
    sDeviceHasId = (imei != NULL && (*env)->GetStringLength(env, imei) > 0)
            || (serial != NULL && (*env)->GetStringLength(env, serial) > 0);
    char a[256], b[256];
    say(env, "natInitDeviceInfo imei=%s serial=%s", str(env, imei, a, sizeof a), str(env, serial, b, sizeof b));
}

JNIEXPORT jintArray JNICALL P(MainApplication_natGetAvailableLicenseTypes)(JNIEnv *env, jclass cls, jstring path)
{
    char a[1024];
    say(env, "natGetAvailableLicenseTypes %s: %s", str(env, path, a, sizeof a), sDeviceHasId ? "DEVICE" : "none");
    jintArray result = (*env)->NewIntArray(env, sDeviceHasId ? 1 : 0);
    if (sDeviceHasId) {
        jint device = 0; /* LicenseIdType.DEVICE */
        (*env)->SetIntArrayRegion(env, result, 0, 1, &device);
    }
    return result;
}

JNIEXPORT jboolean JNICALL P(MainApplication_natExtractFileFromApk)(JNIEnv *env, jobject app, jstring apk,
        jlong offset, jlong length, jstring target)
{
    char a[4096], b[4096];
    jboolean ok = copyFromApk(str(env, apk, a, sizeof a), offset, length, str(env, target, b, sizeof b));
    say(env, "natExtractFileFromApk %s @%lld +%lld -> %s: %s", a, (long long) offset, (long long) length, b,
            ok ? "ok" : "failed");
    return ok;
}

JNIEXPORT jboolean JNICALL P(MainApplication_natAssetExtractorSetApkPath)(JNIEnv *env, jobject app, jstring apk)
{
    say(env, "natAssetExtractorSetApkPath %s", str(env, apk, sApkPath, sizeof sApkPath));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL P(MainApplication_natAssetExtractorAddFile)(JNIEnv *env, jobject app, jlong offset,
        jlong length, jstring target, jstring period)
{
    char a[4096], b[1024];
    jboolean ok = copyFromApk(sApkPath, offset, length, str(env, target, a, sizeof a));
    sAssetsExtracted = sAssetsExtracted && ok;
    say(env, "natAssetExtractorAddFile @%lld +%lld -> %s (%s): %s", (long long) offset, (long long) length, a,
            str(env, period, b, sizeof b), ok ? "ok" : "failed");
    return ok;
}

JNIEXPORT void JNICALL P(MainApplication_natSendEventMessage)(JNIEnv *env, jobject app, jobject bundle)
{
    char a[2048];
    say(env, "natSendEventMessage %s", text(env, bundle, a, sizeof a));
}

JNIEXPORT void JNICALL P(MainApplication_natApplicationStateChanged)(JNIEnv *env, jobject app, jint state)
{
    say(env, "natApplicationStateChanged %d", state);
}

JNIEXPORT jint JNICALL P(MainApplication_natGetAutoRotationFromINI)(JNIEnv *env, jobject app)
{
    say(env, "natGetAutoRotationFromINI 0");
    return 0;
}

JNIEXPORT jint JNICALL P(MainApplication_natGetOrientationFromINI)(JNIEnv *env, jobject app)
{
    say(env, "natGetOrientationFromINI -1");
    return -1; /* ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED */
}

JNIEXPORT void JNICALL P(MainApplication_natJoinMainAppThread)(JNIEnv *env, jobject app)
{
    say(env, "natJoinMainAppThread");
}

JNIEXPORT void JNICALL P(MainApplication_natOnVolumeChange)(JNIEnv *env, jobject app)
{
    say(env, "natOnVolumeChange");
}

JNIEXPORT void JNICALL P(MainApplication_natQuitApp)(JNIEnv *env, jobject app)
{
    say(env, "natQuitApp");
}

JNIEXPORT void JNICALL P(MainApplication_natNewIntent)(JNIEnv *env, jobject app, jstring data)
{
    char a[2048];
    say(env, "natNewIntent %s", str(env, data, a, sizeof a));
}

JNIEXPORT jint JNICALL P(MainApplication_natOnScanCode)(JNIEnv *env, jobject app, jstring code)
{
    char a[1024];
    say(env, "natOnScanCode %s", str(env, code, a, sizeof a));
    return 0;
}

JNIEXPORT jstring JNICALL P(MainApplication_natGetBestSkinName)(JNIEnv *env, jobject app)
{
    say(env, "natGetBestSkinName");
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobjectArray JNICALL P(MainApplication_natGetBestMatchingSkins)(JNIEnv *env, jobject app)
{
    say(env, "natGetBestMatchingSkins");
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jstring JNICALL Java_cz_talriria_bor3_BorApplication_natGetLegacyDirName(JNIEnv *env, jclass cls)
{
    say(env, "natGetLegacyDirName null");
    return NULL;
}

JNIEXPORT void JNICALL Java_cz_talriria_bor3_BorApplication_natSetContactListResult(JNIEnv *env, jobject app,
        jstring list)
{
    char a[2048];
    say(env, "natSetContactListResult %s", str(env, list, a, sizeof a));
}

JNIEXPORT void JNICALL Java_cz_talriria_bor3_BorApplication_natSetPlayLicensingResult(JNIEnv *env, jobject app,
        jboolean allow, jint code)
{
    say(env, "natSetPlayLicensingResult %d %d", allow, code);
}

/* MainView */

JNIEXPORT void JNICALL P(MainView_natSendOnDrawMsg)(JNIEnv *env, jclass cls)
{
    say(env, "natSendOnDrawMsg");
}

JNIEXPORT void JNICALL P(MainView_natSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
    say(env, "natSurfaceChanged %dx%d", width, height);
}

JNIEXPORT void JNICALL P(MainView_natMainViewChanged)(JNIEnv *env, jobject view, jboolean active)
{
    say(env, "natMainViewChanged %d", active);
}

JNIEXPORT void JNICALL P(MainView_natSendTouch)(JNIEnv *env, jobject view, jint action, jfloat x, jfloat y)
{
    say(env, "natSendTouch %d %.1f %.1f", action, x, y);
}

JNIEXPORT void JNICALL P(MainView_natSendKey)(JNIEnv *env, jobject view, jint action, jint keyCode, jint character,
        jint metaState)
{
    say(env, "natSendKey %d %d %d %d", action, keyCode, character, metaState);
}

/* FlashCard, Ini, NotificationService: no flash card, nothing set in the engine's INI. */

JNIEXPORT jboolean JNICALL P(FlashCard_isAvailableNat)(JNIEnv *env, jclass cls, jstring path)
{
    char a[1024];
    say(env, "FlashCard.isAvailable %s: false", str(env, path, a, sizeof a));
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL P(FlashCard_isCardNumberAvailableNat)(JNIEnv *env, jclass cls, jstring path)
{
    char a[1024];
    say(env, "FlashCard.isCardNumberAvailable %s: false", str(env, path, a, sizeof a));
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL P(FlashCard_getIdNat)(JNIEnv *env, jclass cls, jstring path)
{
    char a[1024];
    say(env, "FlashCard.getId %s: null", str(env, path, a, sizeof a));
    return NULL;
}

JNIEXPORT jobject JNICALL P(Ini_getBooleanNat)(JNIEnv *env, jclass cls, jstring section, jstring key)
{
    char a[256], b[256];
    say(env, "Ini.getBoolean %s/%s: null", str(env, section, a, sizeof a), str(env, key, b, sizeof b));
    return NULL;
}

JNIEXPORT jstring JNICALL P(NotificationService_getLocalizedDescription)(JNIEnv *env, jclass cls, jint code)
{
    say(env, "getLocalizedDescription %d", code);
    return NULL;
}

/*
 * Voice playback: one short voice prompt (0.3 s of a 441 Hz tone, 22050 Hz, mono, 16 bit) queued for each
 * play. fetch hands it until pop removes it; fetchBlock hands it in blocks for a streamed play; finished
 * and opusFinished queue it again.
 */

#define PROMPT_SAMPLES 6615
#define PROMPT_BLOCK 2048

static short sPrompt[PROMPT_SAMPLES];
static int sPromptQueued = 1;
static size_t sPromptStreamed = 0;

/* The prompt's samples, made on first use. */
static char *prompt(void)
{
    if (sPrompt[0] == 0) {
        for (int i = 0; i < PROMPT_SAMPLES; ++i) {
            sPrompt[i] = (short) ((i / 25) % 2 ? 8000 : -8000);
        }
    }
    return (char *) sPrompt;
}

static void queuePrompt(void)
{
    sPromptQueued = 1;
    sPromptStreamed = 0;
}

JNIEXPORT void JNICALL P(audio_Speech_pop)(JNIEnv *env, jobject speech)
{
    say(env, "Speech.pop");
    sPromptQueued = 0;
}

JNIEXPORT jobject JNICALL P(audio_Speech_fetch)(JNIEnv *env, jobject speech)
{
    if (!sPromptQueued) {
        say(env, "Speech.fetch: none");
        return NULL;
    }
    say(env, "Speech.fetch: %d bytes", (int) sizeof sPrompt);
    return (*env)->NewDirectByteBuffer(env, prompt(), (jlong) sizeof sPrompt);
}

JNIEXPORT jobject JNICALL P(audio_Speech_fetchBlock)(JNIEnv *env, jobject speech)
{
    if (!sPromptQueued || sPromptStreamed == sizeof sPrompt) {
        sPromptQueued = 0;
        say(env, "Speech.fetchBlock: none");
        return NULL;
    }
    size_t size = sizeof sPrompt - sPromptStreamed < PROMPT_BLOCK ? sizeof sPrompt - sPromptStreamed : PROMPT_BLOCK;
    jobject block = (*env)->NewDirectByteBuffer(env, prompt() + sPromptStreamed, (jlong) size);
    sPromptStreamed += size;
    say(env, "Speech.fetchBlock: %d bytes", (int) size);
    return block;
}

JNIEXPORT void JNICALL P(audio_Speech_finished)(JNIEnv *env, jobject speech)
{
    say(env, "Speech.finished");
    queuePrompt();
}

JNIEXPORT void JNICALL P(audio_Speech_opusFinished)(JNIEnv *env, jobject speech)
{
    say(env, "Speech.opusFinished");
    queuePrompt();
}

JNIEXPORT jint JNICALL P(audio_Speech_getSampleRate)(JNIEnv *env, jobject speech)
{
    say(env, "Speech.getSampleRate 22050");
    return 22050;
}

JNIEXPORT jint JNICALL P(audio_Speech_getChannelConfiguration)(JNIEnv *env, jobject speech)
{
    say(env, "Speech.getChannelConfiguration mono");
    return 2; /* AudioFormat.CHANNEL_CONFIGURATION_MONO */
}

JNIEXPORT jint JNICALL P(audio_Speech_getAudioFormat)(JNIEnv *env, jobject speech)
{
    say(env, "Speech.getAudioFormat PCM 16 bit");
    return 2; /* AudioFormat.ENCODING_PCM_16BIT */
}

JNIEXPORT void JNICALL P(audio_SpeechRecognizer_natOnStringDone)(JNIEnv *env, jobject recognizer, jint result,
        jstring value)
{
    char a[1024];
    say(env, "SpeechRecognizer.natOnStringDone %d %s", result, str(env, value, a, sizeof a));
}

/* GPS */

JNIEXPORT void JNICALL P(AndroidGpsProxy_natOnStatusChanged)(JNIEnv *env, jclass cls, jint event)
{
    say(env, "gps status %d", event);
}

JNIEXPORT void JNICALL P(AndroidGpsProxy_natOnNmeaReceived)(JNIEnv *env, jclass cls, jlong timestamp, jstring nmea)
{
    char a[1024];
    say(env, "gps nmea %lld %s", (long long) timestamp, str(env, nmea, a, sizeof a));
}

JNIEXPORT void JNICALL P(AndroidGpsProxy_natOnLocationReceived)(JNIEnv *env, jclass cls, jdouble altitude,
        jdouble longitude, jdouble latitude, jdouble bearing, jdouble accuracy, jfloat speed, jlong timestamp,
        jbyte valid)
{
    say(env, "gps location lat=%f lon=%f alt=%f bearing=%f accuracy=%f speed=%f time=%lld valid=%d", latitude,
            longitude, altitude, bearing, accuracy, speed, (long long) timestamp, valid);
}

JNIEXPORT void JNICALL P(AndroidGpsProxy_natSetUsedSatelliteCount)(JNIEnv *env, jclass cls, jint count)
{
    say(env, "gps used satellites %d", count);
}

JNIEXPORT void JNICALL P(AndroidGpsProxy_natAddSatData)(JNIEnv *env, jclass cls, jint azimuth, jint elevation,
        jint prn, jint snr, jboolean used)
{
    say(env, "gps satellite prn=%d azimuth=%d elevation=%d snr=%d used=%d", prn, azimuth, elevation, snr, used);
}

/* Text to speech */

JNIEXPORT void JNICALL P(AndroidTTS_natOnInitialized)(JNIEnv *env, jclass cls)
{
    say(env, "tts initialized");
}

JNIEXPORT void JNICALL P(AndroidTTS_natOnUninitialized)(JNIEnv *env, jclass cls)
{
    say(env, "tts uninitialized");
}

JNIEXPORT void JNICALL P(AndroidTTS_natOnLastUttDone)(JNIEnv *env, jclass cls)
{
    say(env, "tts last utterance done");
}

JNIEXPORT void JNICALL Java_cz_talriria_bor3_AndroidAcaTTS_natOnInitialized(JNIEnv *env, jclass cls)
{
    say(env, "acapela initialized");
}

JNIEXPORT void JNICALL Java_cz_talriria_bor3_AndroidAcaTTS_natOnLastUttDone(JNIEnv *env, jclass cls)
{
    say(env, "acapela last utterance done");
}

JNIEXPORT void JNICALL Java_cz_talriria_bor3_AndroidAcaTTS_natListVoices(JNIEnv *env, jclass cls, jobjectArray voices)
{
    char list[2048] = "", a[256];
    jsize count = voices == NULL ? 0 : (*env)->GetArrayLength(env, voices);
    for (jsize i = 0; i < count; ++i) {
        strncat(list, str(env, (*env)->GetObjectArrayElement(env, voices, i), a, sizeof a), sizeof list - strlen(list) - 2);
        strcat(list, " ");
    }
    say(env, "acapela voices %s", list);
}

/* TestClassA: a counter kept per object, behind mNativePointer. */

static jint sCounters[256];
static jint sNextHandle = 1;

static jfieldID pointerField(JNIEnv *env, jobject o)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "mNativePointer", "I");
}

JNIEXPORT void JNICALL P(test_TestClassA_nativeConstruct)(JNIEnv *env, jobject o)
{
    jint handle = sNextHandle;
    sNextHandle = sNextHandle % 255 + 1;
    sCounters[handle] = 0;
    (*env)->SetIntField(env, o, pointerField(env, o), handle);
    say(env, "TestClassA constructed %d", handle);
}

JNIEXPORT void JNICALL P(test_TestClassA_nativeDestruct)(JNIEnv *env, jobject o)
{
    say(env, "TestClassA destructed %d", (*env)->GetIntField(env, o, pointerField(env, o)));
    (*env)->SetIntField(env, o, pointerField(env, o), 0);
}

JNIEXPORT void JNICALL P(test_TestClassA_init)(JNIEnv *env, jobject o, jint param)
{
    say(env, "TestClassA.init %d", param);
    sCounters[(*env)->GetIntField(env, o, pointerField(env, o))] = param;
}

JNIEXPORT jint JNICALL P(test_TestClassA_next)(JNIEnv *env, jobject o)
{
    say(env, "TestClassA.next");
    return ++sCounters[(*env)->GetIntField(env, o, pointerField(env, o))];
}

JNIEXPORT jstring JNICALL P(test_TestClassA_checkNativeMethod)(JNIEnv *env, jobject o)
{
    say(env, "TestClassA.checkNativeMethod");
    return (*env)->NewStringUTF(env, "checkNativeMethod");
}

JNIEXPORT jstring JNICALL P(test_TestClassA_checkStaticNativeMethod)(JNIEnv *env, jclass cls)
{
    say(env, "TestClassA.checkStaticNativeMethod");
    return (*env)->NewStringUTF(env, "checkStaticNativeMethod");
}

/*
 * Stand-in for libNativeApp, PocketSat3's native engine (its renderer and screens), which is not
 * in this repository and is not rebuilt. It reports each call as one line through the driver's own
 * jniMethod1, so that it is logged under "Bruce NDK", and keeps the app running until a Back key
 * release since the last nativeInit.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jboolean backReleased = JNI_FALSE;

static void report(JNIEnv *env, jobject driver, const char *format, ...)
{
	char line[256];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass cls = (*env)->GetObjectClass(env, driver);
	jmethodID log = (*env)->GetMethodID(env, cls, "jniMethod1", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, driver, log, (*env)->NewStringUTF(env, line));
}

#define NATIVE(name) JNICALL Java_com_renlanix_bruce_BruceAppDriver_##name

JNIEXPORT void NATIVE(nativeInit)(JNIEnv *env, jobject self, jint w, jint h, jint den, jint alarmId)
{
	backReleased = JNI_FALSE;
	report(env, self, "nativeInit %d %d %d %d", w, h, den, alarmId);
}

JNIEXPORT jboolean NATIVE(nativeLoop)(JNIEnv *env, jobject self)
{
	report(env, self, "nativeLoop");
	return !backReleased;
}

JNIEXPORT void NATIVE(nativeHandleMotionEvent)(JNIEnv *env, jobject self, jint action, jint ptrId, jint x, jint y)
{
	report(env, self, "nativeHandleMotionEvent %d %d %d %d", action, ptrId, x, y);
}

JNIEXPORT void NATIVE(nativeHandleKeyEvent)(JNIEnv *env, jobject self, jint action, jint keyCode, jint unicode)
{
	if (action == 1 && keyCode == 4)
		backReleased = JNI_TRUE;
	report(env, self, "nativeHandleKeyEvent %d %d %d", action, keyCode, unicode);
}

JNIEXPORT void NATIVE(nativeHandleGeolocation)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jdouble alt, jdouble acc)
{
	report(env, self, "nativeHandleGeolocation %g %g %g %g", lat, lon, alt, acc);
}

JNIEXPORT void NATIVE(nativeHandleAlertResult)(JNIEnv *env, jobject self, jint result, jint cause, jint data)
{
	report(env, self, "nativeHandleAlertResult %d %d %d", result, cause, data);
}

JNIEXPORT void NATIVE(nativeShutdown)(JNIEnv *env, jobject self)
{
	report(env, self, "nativeShutdown");
}

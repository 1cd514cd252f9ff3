/*
 * Stand-in for the game's native library "jniproxy" (the C++ game, not part of this repo).
 * It implements the natives of jp.veltavia.sge.JNI and hands every call, with its arguments,
 * to the Java recorder jniproxy.Recorder (stubs/java), which keeps them in order and prints them.
 */
#include <jni.h>

/* The system-event handle: both 32-bit halves are non-zero. */
#define SYS_EVENT_HANDLE 0x1234567800C0FFEELL

static jint record(JNIEnv *env, const char *name, jintArray ints, jobject payload)
{
	jclass recorder = (*env)->FindClass(env, "jniproxy/Recorder");
	if (recorder == NULL) {
		return -1;
	}
	jmethodID method = (*env)->GetStaticMethodID(env, recorder, "record",
			"(Ljava/lang/String;[ILjava/lang/Object;)I");
	if (method == NULL) {
		return -1;
	}
	jstring jname = (*env)->NewStringUTF(env, name);
	jint result = (*env)->CallStaticIntMethod(env, recorder, method, jname, ints, payload);
	(*env)->DeleteLocalRef(env, jname);
	(*env)->DeleteLocalRef(env, recorder);
	return result;
}

JNIEXPORT jlong JNICALL Java_jp_veltavia_sge_JNI_onCreate(JNIEnv *env, jclass cls, jstring savePath)
{
	record(env, "onCreate", NULL, savePath);
	return SYS_EVENT_HANDLE;
}

JNIEXPORT void JNICALL Java_jp_veltavia_sge_JNI_onStart(JNIEnv *env, jclass cls, jobject engine)
{
	record(env, "onStart", NULL, engine);
}

JNIEXPORT void JNICALL Java_jp_veltavia_sge_JNI_onDestroy(JNIEnv *env, jclass cls)
{
	record(env, "onDestroy", NULL, NULL);
}

JNIEXPORT jint JNICALL Java_jp_veltavia_sge_JNI_onListenerResultIABA(JNIEnv *env, jclass cls,
		jintArray ints, jbyteArray bytes)
{
	return record(env, "onListenerResult", ints, bytes);
}

JNIEXPORT jint JNICALL Java_jp_veltavia_sge_JNI_onListenerResultIASA(JNIEnv *env, jclass cls,
		jintArray ints, jobjectArray strings)
{
	return record(env, "onListenerResult", ints, strings);
}

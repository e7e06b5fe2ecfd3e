/*
 * Stand-in for the game's native engine (libmtfp.so), which is not part of this source.
 * It implements every native method of jp.co.melvinor.gyakusai6en.MTFPJNI, prints each call
 * with its arguments and each event's name and parameters, and draws nothing.
 */
#include <jni.h>
#include <stdio.h>

#define JNI_NAME(name) Java_jp_co_melvinor_gyakusai6en_MTFPJNI_##name

/* MTFPEvent.TYPE_* */
enum { TYPE_BOOLEAN = 0, TYPE_INTEGER = 1, TYPE_FLOAT = 2, TYPE_STRING = 3, TYPE_OBJECT = 4 };

static void say(const char *call)
{
	printf("engine: %s\n", call);
	fflush(stdout);
}

/* Prints a Java string, or "null"; returns nothing the caller has to free. */
static void print_string(JNIEnv *env, jstring text)
{
	if (text == NULL) {
		printf("null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	printf("\"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL JNI_NAME(notifyOnCreate)(JNIEnv *env, jclass cls, jobject activity,
		jstring soname, jobject assets)
{
	printf("engine: notifyOnCreate soname=");
	print_string(env, soname);
	printf(" assets=%s\n", assets != NULL ? "yes" : "null");
	fflush(stdout);
}

JNIEXPORT void JNICALL JNI_NAME(notifyOnStart)(JNIEnv *env, jclass cls) { say("notifyOnStart"); }
JNIEXPORT void JNICALL JNI_NAME(notifyOnRestart)(JNIEnv *env, jclass cls) { say("notifyOnRestart"); }
JNIEXPORT void JNICALL JNI_NAME(notifyOnResume)(JNIEnv *env, jclass cls) { say("notifyOnResume"); }
JNIEXPORT void JNICALL JNI_NAME(notifyOnPause)(JNIEnv *env, jclass cls) { say("notifyOnPause"); }
JNIEXPORT void JNICALL JNI_NAME(notifyOnStop)(JNIEnv *env, jclass cls) { say("notifyOnStop"); }
JNIEXPORT void JNICALL JNI_NAME(notifyOnGLContextLost)(JNIEnv *env, jclass cls) { say("notifyOnGLContextLost"); }
JNIEXPORT void JNICALL JNI_NAME(notifyOnSurfaceDestroyStart)(JNIEnv *env, jclass cls) { say("notifyOnSurfaceDestroyStart"); }
JNIEXPORT void JNICALL JNI_NAME(notifyOnSurfaceDestroyed)(JNIEnv *env, jclass cls) { say("notifyOnSurfaceDestroyed"); }
JNIEXPORT void JNICALL JNI_NAME(notifyOnDestroy)(JNIEnv *env, jclass cls) { say("notifyOnDestroy"); }

JNIEXPORT void JNICALL JNI_NAME(notifyOnSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	printf("engine: notifyOnSurfaceChanged %d x %d\n", (int) width, (int) height);
	fflush(stdout);
}

JNIEXPORT void JNICALL JNI_NAME(renderFrame)(JNIEnv *env, jclass cls)
{
	static int rendered = 0;
	if (!rendered) {
		rendered = 1;
		say("renderFrame (first frame; later frames are not printed)");
	}
}

JNIEXPORT jboolean JNICALL JNI_NAME(notifyEvent)(JNIEnv *env, jclass cls, jobject event)
{
	jclass eventClass = (*env)->GetObjectClass(env, event);
	jmethodID getEventName = (*env)->GetMethodID(env, eventClass, "getEventName", "()Ljava/lang/String;");
	jmethodID getParameterNum = (*env)->GetMethodID(env, eventClass, "getParameterNum", "()I");
	jmethodID getParameterType = (*env)->GetMethodID(env, eventClass, "getParameterType", "(I)I");
	jmethodID getBoolean = (*env)->GetMethodID(env, eventClass, "getBooleanParameter", "(I)Z");
	jmethodID getInteger = (*env)->GetMethodID(env, eventClass, "getIntegerParameter", "(I)I");
	jmethodID getFloat = (*env)->GetMethodID(env, eventClass, "getFloatParameter", "(I)F");
	jmethodID getString = (*env)->GetMethodID(env, eventClass, "getStringParameter", "(I)Ljava/lang/String;");
	jmethodID getObject = (*env)->GetMethodID(env, eventClass, "getObjectParameter", "(I)Ljava/lang/Object;");

	jstring name = (jstring) (*env)->CallObjectMethod(env, event, getEventName);
	jint count = (*env)->CallIntMethod(env, event, getParameterNum);
	printf("engine: notifyEvent ");
	print_string(env, name);
	for (jint i = 0; i < count; i++) {
		printf(" [%d]", (int) i);
		switch ((*env)->CallIntMethod(env, event, getParameterType, i)) {
		case TYPE_BOOLEAN:
			printf(" boolean %s", (*env)->CallBooleanMethod(env, event, getBoolean, i) ? "true" : "false");
			break;
		case TYPE_INTEGER:
			printf(" int %d", (int) (*env)->CallIntMethod(env, event, getInteger, i));
			break;
		case TYPE_FLOAT:
			printf(" float %g", (double) (*env)->CallFloatMethod(env, event, getFloat, i));
			break;
		case TYPE_STRING: {
			jstring value = (jstring) (*env)->CallObjectMethod(env, event, getString, i);
			printf(" string ");
			print_string(env, value);
			(*env)->DeleteLocalRef(env, value);
			break;
		}
		case TYPE_OBJECT: {
			jobject value = (*env)->CallObjectMethod(env, event, getObject, i);
			printf(" object %s", value != NULL ? "set" : "null");
			(*env)->DeleteLocalRef(env, value);
			break;
		}
		default:
			printf(" none");
			break;
		}
	}
	printf("\n");
	fflush(stdout);
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, eventClass);
	return JNI_TRUE;
}

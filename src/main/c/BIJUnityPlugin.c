/*
 * libBIJUnityPlugin: the native half of BIJUnity. nativeSetup keeps the name of the Unity object
 * that the plugin answers.
 */
#include <jni.h>
#include <string.h>

static char unity_object[256];

JNIEXPORT void JNICALL
Java_com_norvevan_bijunityplugin_BIJUnity_nativeSetup(JNIEnv *env, jclass clazz, jstring name)
{
	const char *chars;

	unity_object[0] = '\0';
	if (name == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, name, NULL);
	if (chars == NULL)
		return;
	strncpy(unity_object, chars, sizeof(unity_object) - 1);
	unity_object[sizeof(unity_object) - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

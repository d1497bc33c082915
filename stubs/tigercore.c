/*
 * Stand-in for libtigercore.so, the native emulator core (an engine that can't be had here).
 * It implements only the natives that EmuCore calls, each answer computed from its input:
 * a ROM loads when its file can be opened and read; a cheat is accepted when it is a GBA code
 * of hexadecimal groups ("XXXXXXXX XXXXXXXX" or "XXXXXXXX XXXX") and kept until removed;
 * nativeRun returns at once, as there is no emulation to run.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <string.h>

#define MAX_CHEATS 64
#define MAX_CODE_LEN 18

static char cheats[MAX_CHEATS][MAX_CODE_LEN];
static int cheatCount = 0;

static int isHexGroup(const char *s, int len)
{
	for (int i = 0; i < len; i++)
		if (!isxdigit((unsigned char) s[i]))
			return 0;
	return 1;
}

static int isCheatCode(const char *code)
{
	size_t len = strlen(code);
	return (len == 17 || len == 13) && isHexGroup(code, 8) && code[8] == ' '
			&& isHexGroup(code + 9, (int) len - 9);
}

static int findCheat(const char *code)
{
	for (int i = 0; i < cheatCount; i++)
		if (strcmp(cheats[i], code) == 0)
			return i;
	return -1;
}

JNIEXPORT jboolean JNICALL Java_com_norvarix_EmuCore_loadEngine(JNIEnv *env, jclass clazz,
		jstring libDir, jstring engineLib, jstring dataDir)
{
	return engineLib != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_norvarix_EmuCore_initialize(JNIEnv *env, jobject self,
		jstring libDir, jint sdkVersion)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_norvarix_EmuCore_nativeRun(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_com_norvarix_EmuCore_nativeLoadROM(JNIEnv *env, jobject self,
		jstring fname)
{
	const char *path = (*env)->GetStringUTFChars(env, fname, NULL);
	FILE *f = fopen(path, "rb");
	int ok = 0;
	if (f != NULL) {
		char byte;
		ok = fread(&byte, 1, 1, f) == 1;
		fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, fname, path);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_norvarix_EmuCore_nativeUnloadROM(JNIEnv *env, jobject self)
{
	cheatCount = 0;
}

JNIEXPORT jboolean JNICALL Java_com_norvarix_EmuCore_nativeAddCheat(JNIEnv *env, jobject self,
		jstring code)
{
	const char *c = (*env)->GetStringUTFChars(env, code, NULL);
	int ok = isCheatCode(c);
	if (ok && findCheat(c) < 0) {
		if (cheatCount < MAX_CHEATS)
			strcpy(cheats[cheatCount++], c);
		else
			ok = 0;
	}
	(*env)->ReleaseStringUTFChars(env, code, c);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_norvarix_EmuCore_nativeRemoveCheat(JNIEnv *env, jobject self,
		jstring code)
{
	const char *c = (*env)->GetStringUTFChars(env, code, NULL);
	int i = findCheat(c);
	if (i >= 0)
		memcpy(cheats[i], cheats[--cheatCount], MAX_CODE_LEN);
	(*env)->ReleaseStringUTFChars(env, code, c);
}

JNIEXPORT void JNICALL Java_com_norvarix_EmuCore_setOption(JNIEnv *env, jobject self,
		jstring key, jstring value)
{
}

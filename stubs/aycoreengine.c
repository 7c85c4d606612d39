// A plain stand-in for the native scan engine module, which can't be had here. It defines the
// native methods of AYCoreEngine and does their work on plain files: the module folder holds a
// version file, the base data folder a signature list of text patterns. The update server is the
// folder that AY_UPDATE_SERVER names; the licence server is a stand-in that refuses every licence.
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

// AYResult
#define AY_SUCCESS 0
#define AY_FAIL -1
#define AY_MALWARE_DETECTED 1
#define AY_MALWARE_NOT_DETECTED 2
#define AY_CLEAN_SUCCESS 3
#define AY_LOAD_FAIL -2
#define AY_NOT_INITIALIZED -3
#define AY_FAIL_OPEN_FILE -4
#define AY_FAIL_COPY_FILE -6
#define AY_FAIL_CONNECT -8
#define AY_DB_ERROR -10
#define AY_INVALID_ARGUMENT -11
#define AY_LICENSE_NOT_REGISTERED -12
#define AY_INVALID_SCANNER -15

#define AY_CATEGORY_TYPE_HURISTIC 0x20000000
#define AY_ITEM_TYPE_FILE 1
#define AY_OPTION_SCAN_HEURISTIC 1
#define AY_OPTION_VALUE_ENABLE 1
#define AY_OPTION_VALUE_DISABLE 3
#define AY_UPDATE_TYPE_ALL 3
#define AY_PATCH_ALLOW_NONE 0
#define AY_PATCH_ALLOW_ENGINE_RELOAD 1

#define LEN 4096
#define MAX_SIGNATURES 256
#define MAX_SCANNERS 64
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_dorvira_aycoreengine_AYCoreEngine_##name
#define STRING "Ljava/lang/String;"

// 0: nothing loaded, 1: LoadModule done, 2: Initialize done, 3: LoadEngine done
static int state;
static char modulePath[LEN], basePath[LEN];
static struct {
	char name[256];
	int category, risk;
	char pattern[256];
} signatures[MAX_SIGNATURES];
static int signatureCount, heuristic = AY_OPTION_VALUE_DISABLE, scanning;
// Handles of the live scanner instances; 0 is a free slot.
static jlong scanners[MAX_SCANNERS], lastScanner;
// The files of an update, by AYUpdateType bit: the module's version, then the signatures.
static const char *updateFiles[] = { "version", "signatures" };

// Copies a Java string into buf (LEN bytes); "" for null.
static char *javaString(JNIEnv *env, jstring s, char *buf)
{
	const char *chars;
	buf[0] = 0;
	if (s != NULL) {
		chars = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, LEN, "%s", chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
	return buf;
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *type)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, type);
}

static void setString(JNIEnv *env, jobject o, const char *name, const char *value)
{
	(*env)->SetObjectField(env, o, field(env, o, name, STRING), (*env)->NewStringUTF(env, value));
}

static void setInt(JNIEnv *env, jobject o, const char *name, jint value)
{
	(*env)->SetIntField(env, o, field(env, o, name, "I"), value);
}

static void setLong(JNIEnv *env, jobject o, const char *name, jlong value)
{
	(*env)->SetLongField(env, o, field(env, o, name, "J"), value);
}

static jlong getLong(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetLongField(env, o, field(env, o, name, "J"));
}

static int isDirectory(const char *path)
{
	struct stat st;
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

// Reads a whole regular file, 0-terminated; NULL when it can't be read.
static char *readFile(const char *path, size_t *size)
{
	struct stat st;
	FILE *f;
	char *data;
	if (stat(path, &st) != 0 || !S_ISREG(st.st_mode) || (f = fopen(path, "rb")) == NULL)
		return NULL;
	data = malloc(st.st_size + 1);
	*size = fread(data, 1, st.st_size, f);
	data[*size] = 0;
	fclose(f);
	return data;
}

static int copyFile(const char *from, const char *to)
{
	size_t size;
	char *data = readFile(from, &size);
	FILE *f;
	int result = -1;
	if (data != NULL && (f = fopen(to, "wb")) != NULL) {
		result = fwrite(data, 1, size, f) == size ? 0 : -1;
		if (fclose(f) != 0)
			result = -1;
	}
	free(data);
	return result;
}

static int moveFile(const char *from, const char *to)
{
	return copyFile(from, to) == 0 ? unlink(from) : -1;
}

// Reads <basePath>/signatures: name<TAB>category<TAB>risk<TAB>pattern a line.
static int loadSignatures(void)
{
	char path[LEN + 16], line[1024];
	FILE *f;
	snprintf(path, sizeof path, "%s/signatures", basePath);
	if ((f = fopen(path, "r")) == NULL)
		return AY_DB_ERROR;
	signatureCount = 0;
	while (signatureCount < MAX_SIGNATURES && fgets(line, sizeof line, f) != NULL)
		if (sscanf(line, "%255[^\t]\t%i\t%i\t%255[^\r\n]", signatures[signatureCount].name,
				&signatures[signatureCount].category, &signatures[signatureCount].risk,
				signatures[signatureCount].pattern) == 4)
			signatureCount++;
	fclose(f);
	return AY_SUCCESS;
}

// Finds the first signature whose pattern occurs in a file; *found is its index.
static int detect(const char *path, int *found)
{
	size_t size;
	char *data = readFile(path, &size);
	int i;
	if (data == NULL)
		return AY_FAIL_OPEN_FILE;
	for (i = 0; i < signatureCount; i++)
		if ((signatures[i].category != AY_CATEGORY_TYPE_HURISTIC || heuristic == AY_OPTION_VALUE_ENABLE)
				&& memmem(data, size, signatures[i].pattern, strlen(signatures[i].pattern)) != NULL)
			break;
	free(data);
	*found = i;
	return i < signatureCount ? AY_MALWARE_DETECTED : AY_MALWARE_NOT_DETECTED;
}

// The slot of a scanner handle, or -1.
static int findScanner(jlong handle)
{
	int i;
	for (i = 0; i < MAX_SCANNERS; i++)
		if (scanners[i] == handle)
			return i;
	return -1;
}

NATIVE(jint, LoadModule)(JNIEnv *env, jobject self, jstring p_ModulePath)
{
	char dir[LEN], path[LEN + 16];
	snprintf(path, sizeof path, "%s/version", javaString(env, p_ModulePath, dir));
	if (access(path, R_OK) != 0)
		return AY_LOAD_FAIL;
	strcpy(modulePath, dir);
	state = 1;
	return AY_SUCCESS;
}

NATIVE(jint, Initialize)(JNIEnv *env, jobject self, jstring p_ModulePath, jstring p_BaseDataPath, jstring p_LogPath)
{
	char dir[LEN];
	if (state < 1)
		return AY_NOT_INITIALIZED;
	if (!isDirectory(javaString(env, p_BaseDataPath, dir)))
		return AY_INVALID_ARGUMENT;
	javaString(env, p_ModulePath, modulePath);
	strcpy(basePath, dir);
	heuristic = AY_OPTION_VALUE_DISABLE;
	state = 2;
	return AY_SUCCESS;
}

NATIVE(jint, LoadEngine)(JNIEnv *env, jobject self)
{
	int result;
	if (state < 2)
		return AY_NOT_INITIALIZED;
	result = loadSignatures();
	if (result == AY_SUCCESS)
		state = 3;
	return result;
}

NATIVE(jint, UnLoad)(JNIEnv *env, jobject self)
{
	if (state < 3)
		return AY_NOT_INITIALIZED;
	signatureCount = 0;
	memset(scanners, 0, sizeof scanners);
	state = 2;
	return AY_SUCCESS;
}

NATIVE(jint, Uninitialize)(JNIEnv *env, jobject self)
{
	if (state < 2)
		return AY_NOT_INITIALIZED;
	basePath[0] = 0;
	state = 1;
	return AY_SUCCESS;
}

NATIVE(jint, TerminateService)(JNIEnv *env, jobject self)
{
	if (state < 1)
		return AY_NOT_INITIALIZED;
	state = 0;
	return AY_SUCCESS;
}

NATIVE(jint, SetOption)(JNIEnv *env, jobject self, jint optionType, jint optionValue)
{
	if (state < 2)
		return AY_NOT_INITIALIZED;
	if (optionType != AY_OPTION_SCAN_HEURISTIC
			|| (optionValue != AY_OPTION_VALUE_ENABLE && optionValue != AY_OPTION_VALUE_DISABLE))
		return AY_INVALID_ARGUMENT;
	heuristic = optionValue;
	return AY_SUCCESS;
}

NATIVE(jint, GetOption)(JNIEnv *env, jobject self, jint optionType)
{
	if (state < 2)
		return AY_NOT_INITIALIZED;
	return optionType == AY_OPTION_SCAN_HEURISTIC ? heuristic : AY_INVALID_ARGUMENT;
}

NATIVE(jint, CreateScannerInstanceInternal)(JNIEnv *env, jobject self, jobject instance)
{
	int slot = findScanner(0);
	if (state < 3)
		return AY_NOT_INITIALIZED;
	if (slot < 0)
		return AY_FAIL;
	scanners[slot] = ++lastScanner;
	setLong(env, instance, "value", scanners[slot]);
	return AY_SUCCESS;
}

NATIVE(jint, ReleaseScannerInstance)(JNIEnv *env, jobject self, jobject instance)
{
	jlong handle = getLong(env, instance, "value");
	int slot = findScanner(handle);
	if (handle == 0 || slot < 0)
		return AY_INVALID_SCANNER;
	scanners[slot] = 0;
	return AY_SUCCESS;
}

NATIVE(jint, ScanFile)(JNIEnv *env, jobject self, jobject instance, jstring p_FilePath, jobject detectItem)
{
	char path[LEN];
	jlong handle = getLong(env, instance, "value");
	int result, found;
	if (state < 3)
		return AY_NOT_INITIALIZED;
	if (handle == 0 || findScanner(handle) < 0)
		return AY_INVALID_SCANNER;
	scanning = 1;
	result = detect(javaString(env, p_FilePath, path), &found);
	scanning = 0;
	if (result == AY_MALWARE_DETECTED) {
		setString(env, detectItem, "filePath", path);
		setString(env, detectItem, "malwareName", signatures[found].name);
		setInt(env, detectItem, "category", signatures[found].category);
		setInt(env, detectItem, "risk", signatures[found].risk);
		setInt(env, detectItem, "itemType", AY_ITEM_TYPE_FILE);
	}
	return result;
}

NATIVE(jint, CleanFile)(JNIEnv *env, jobject self, jstring p_filePath)
{
	char path[LEN];
	int result, found;
	if (state < 3)
		return AY_NOT_INITIALIZED;
	result = detect(javaString(env, p_filePath, path), &found);
	if (result == AY_MALWARE_DETECTED)
		result = unlink(path) == 0 ? AY_CLEAN_SUCCESS : AY_FAIL;
	return result;
}

NATIVE(jboolean, IsScanning)(JNIEnv *env, jobject self)
{
	return scanning ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, GetProductVersion)(JNIEnv *env, jobject self, jobject outProductVersion)
{
	char path[LEN + 16], *version;
	size_t size;
	if (state < 1)
		return AY_NOT_INITIALIZED;
	snprintf(path, sizeof path, "%s/version", modulePath);
	if ((version = readFile(path, &size)) == NULL)
		return AY_FAIL_OPEN_FILE;
	version[strcspn(version, "\r\n")] = 0;
	(*env)->CallObjectMethod(env, outProductVersion,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, outProductVersion), "append", "(" STRING ")Ljava/lang/StringBuilder;"),
		(*env)->NewStringUTF(env, version));
	free(version);
	return AY_SUCCESS;
}

NATIVE(jint, UpdateFileDownload)(JNIEnv *env, jobject self, jint p_updateType)
{
	char *server = getenv("AY_UPDATE_SERVER"), from[LEN + 16], to[LEN + 32];
	int i;
	if (state < 2)
		return AY_NOT_INITIALIZED;
	if (p_updateType < 1 || p_updateType > AY_UPDATE_TYPE_ALL)
		return AY_INVALID_ARGUMENT;
	if (server == NULL || !isDirectory(server))
		return AY_FAIL_CONNECT;
	snprintf(to, sizeof to, "%s/download", basePath);
	mkdir(to, 0755);
	for (i = 0; i < 2; i++) {
		if ((p_updateType & (1 << i)) == 0)
			continue;
		snprintf(from, sizeof from, "%.*s/%s", LEN, server, updateFiles[i]);
		snprintf(to, sizeof to, "%s/download/%s", basePath, updateFiles[i]);
		if (copyFile(from, to) != 0)
			return AY_FAIL_COPY_FILE;
	}
	return AY_SUCCESS;
}

NATIVE(jint, UpdateFilePatch)(JNIEnv *env, jobject self, jint p_permission)
{
	const char *folders[] = { modulePath, basePath };
	char from[LEN + 32], to[LEN + 16];
	int i;
	if (state < 2)
		return AY_NOT_INITIALIZED;
	if (p_permission != AY_PATCH_ALLOW_NONE && p_permission != AY_PATCH_ALLOW_ENGINE_RELOAD)
		return AY_INVALID_ARGUMENT;
	for (i = 0; i < 2; i++) {
		snprintf(from, sizeof from, "%s/download/%s", basePath, updateFiles[i]);
		snprintf(to, sizeof to, "%s/%s", folders[i], updateFiles[i]);
		if (access(from, F_OK) == 0 && moveFile(from, to) != 0)
			return AY_FAIL_COPY_FILE;
	}
	if (p_permission == AY_PATCH_ALLOW_ENGINE_RELOAD && state == 3)
		return loadSignatures();
	return AY_SUCCESS;
}

NATIVE(jint, RegisterLicense)(JNIEnv *env, jobject self, jstring p_USB_SN, jstring p_USB_PW, jstring p_Activate_SN, jstring p_Activate_PW)
{
	jstring args[] = { p_USB_SN, p_USB_PW, p_Activate_SN, p_Activate_PW };
	int i;
	for (i = 0; i < 4; i++)
		if (args[i] == NULL || (*env)->GetStringLength(env, args[i]) == 0)
			return AY_INVALID_ARGUMENT;
	// The stand-in licence server refuses every licence.
	return AY_LICENSE_NOT_REGISTERED;
}

NATIVE(jint, GetLicenseInformation)(JNIEnv *env, jobject self, jobject outValue)
{
	return AY_LICENSE_NOT_REGISTERED;
}

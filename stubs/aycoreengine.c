// A plain stand-in for the native scan engine module, which can't be had here, working on plain
// files. Its update server is the folder that AY_UPDATE_SERVER names; its licence server refuses.
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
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
#define AY_END_OF_LIST -17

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
#define MAX_ENUMS 16
#define PATH (2 * LEN)
#define LINE (8 * LEN)
// A native method of AYCoreEngine
#define NATIVE(type, name, ...) JNIEXPORT type JNICALL Java_com_dorvira_aycoreengine_AYCoreEngine_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define STRING "Ljava/lang/String;"
#define NEED(level) if (state < (level)) return AY_NOT_INITIALIZED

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
// The fields of a quarantine list line after the key's time and index; 4 to 6 are ints.
static const char *itemFields[] = { "itemPath", "itemName", "itemValue", "itemSha", "detectType", "category", "riskType", "malwareName", "id" };
// The next list line of each open quarantine enumeration; 0 is a free slot.
static int enums[MAX_ENUMS];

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

static char *getString(JNIEnv *env, jobject o, const char *name, char *buf)
{
	return javaString(env, (*env)->GetObjectField(env, o, field(env, o, name, STRING)), buf);
}

static jint getInt(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetIntField(env, o, field(env, o, name, "I"));
}

// Writes a quarantine key into an item's itemKey.
static void setKey(JNIEnv *env, jobject item, jlong quarantineTime, jint index)
{
	jobject key = (*env)->GetObjectField(env, item, field(env, item, "itemKey", "Lcom/dorvira/aycoreengine/AYQuarantineKey;"));
	setLong(env, key, "quarantineTime", quarantineTime);
	setInt(env, key, "index", index);
}

static jlong getLong(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetLongField(env, o, field(env, o, name, "J"));
}

static char *pathOf(char *buf, const char *folder, const char *name)
{
	snprintf(buf, PATH, "%s/%s", folder, name);
	return buf;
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
		fclose(f);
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
	char path[PATH], line[1024];
	FILE *f = fopen(pathOf(path, basePath, "signatures"), "r");
	if (f == NULL)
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

NATIVE(jint, LoadModule, jstring p_ModulePath)
{
	char dir[LEN], path[PATH];
	if (access(pathOf(path, javaString(env, p_ModulePath, dir), "version"), R_OK) != 0)
		return AY_LOAD_FAIL;
	strcpy(modulePath, dir);
	state = 1;
	return AY_SUCCESS;
}

NATIVE(jint, Initialize, jstring p_ModulePath, jstring p_BaseDataPath, jstring p_LogPath)
{
	char dir[LEN];
	NEED(1);
	if (access(javaString(env, p_BaseDataPath, dir), F_OK) != 0)
		return AY_INVALID_ARGUMENT;
	javaString(env, p_ModulePath, modulePath);
	strcpy(basePath, dir);
	heuristic = AY_OPTION_VALUE_DISABLE;
	state = 2;
	return AY_SUCCESS;
}

NATIVE(jint, LoadEngine)
{
	int result;
	NEED(2);
	result = loadSignatures();
	if (result == AY_SUCCESS)
		state = 3;
	return result;
}

NATIVE(jint, UnLoad)
{
	NEED(3);
	signatureCount = 0;
	memset(scanners, 0, sizeof scanners);
	state = 2;
	return AY_SUCCESS;
}

NATIVE(jint, Uninitialize)
{
	NEED(2);
	state = 1;
	return AY_SUCCESS;
}

NATIVE(jint, TerminateService)
{
	NEED(1);
	state = 0;
	return AY_SUCCESS;
}

NATIVE(jint, SetOption, jint optionType, jint optionValue)
{
	NEED(2);
	if (optionType != AY_OPTION_SCAN_HEURISTIC
			|| (optionValue != AY_OPTION_VALUE_ENABLE && optionValue != AY_OPTION_VALUE_DISABLE))
		return AY_INVALID_ARGUMENT;
	heuristic = optionValue;
	return AY_SUCCESS;
}

NATIVE(jint, GetOption, jint optionType)
{
	NEED(2);
	return optionType == AY_OPTION_SCAN_HEURISTIC ? heuristic : AY_INVALID_ARGUMENT;
}

NATIVE(jint, CreateScannerInstanceInternal, jobject instance)
{
	int slot = findScanner(0);
	NEED(3);
	if (slot < 0)
		return AY_FAIL;
	scanners[slot] = ++lastScanner;
	setLong(env, instance, "value", scanners[slot]);
	return AY_SUCCESS;
}

NATIVE(jint, ReleaseScannerInstance, jobject instance)
{
	jlong handle = getLong(env, instance, "value");
	int slot = findScanner(handle);
	if (handle == 0 || slot < 0)
		return AY_INVALID_SCANNER;
	scanners[slot] = 0;
	return AY_SUCCESS;
}

NATIVE(jint, ScanFile, jobject instance, jstring p_FilePath, jobject detectItem)
{
	char path[LEN];
	jlong handle = getLong(env, instance, "value");
	int result, found;
	NEED(3);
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

NATIVE(jint, CleanFile, jstring p_filePath)
{
	char path[LEN];
	int result, found;
	NEED(3);
	result = detect(javaString(env, p_filePath, path), &found);
	if (result == AY_MALWARE_DETECTED)
		result = unlink(path) == 0 ? AY_CLEAN_SUCCESS : AY_FAIL;
	return result;
}

NATIVE(jboolean, IsScanning)
{
	return scanning ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, GetProductVersion, jobject outProductVersion)
{
	char path[PATH], *version;
	size_t size;
	NEED(1);
	if ((version = readFile(pathOf(path, modulePath, "version"), &size)) == NULL)
		return AY_FAIL_OPEN_FILE;
	version[strcspn(version, "\r\n")] = 0;
	(*env)->CallObjectMethod(env, outProductVersion,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, outProductVersion), "append", "(" STRING ")Ljava/lang/StringBuilder;"),
		(*env)->NewStringUTF(env, version));
	free(version);
	return AY_SUCCESS;
}

NATIVE(jint, UpdateFileDownload, jint p_updateType)
{
	char *server = getenv("AY_UPDATE_SERVER"), from[PATH], to[PATH], download[PATH];
	int i;
	NEED(2);
	if (p_updateType < 1 || p_updateType > AY_UPDATE_TYPE_ALL)
		return AY_INVALID_ARGUMENT;
	if (server == NULL || access(server, F_OK) != 0)
		return AY_FAIL_CONNECT;
	mkdir(pathOf(download, basePath, "download"), 0755);
	for (i = 0; i < 2; i++)
		if ((p_updateType & (1 << i)) != 0 && copyFile(pathOf(from, server, updateFiles[i]), pathOf(to, download, updateFiles[i])) != 0)
			return AY_FAIL_COPY_FILE;
	return AY_SUCCESS;
}

NATIVE(jint, UpdateFilePatch, jint p_permission)
{
	const char *folders[] = { modulePath, basePath };
	char from[PATH], to[PATH], download[PATH];
	int i;
	NEED(2);
	if (p_permission != AY_PATCH_ALLOW_NONE && p_permission != AY_PATCH_ALLOW_ENGINE_RELOAD)
		return AY_INVALID_ARGUMENT;
	pathOf(download, basePath, "download");
	for (i = 0; i < 2; i++)
		if (access(pathOf(from, download, updateFiles[i]), F_OK) == 0 && moveFile(from, pathOf(to, folders[i], updateFiles[i])) != 0)
			return AY_FAIL_COPY_FILE;
	if (p_permission == AY_PATCH_ALLOW_ENGINE_RELOAD && state == 3)
		return loadSignatures();
	return AY_SUCCESS;
}

NATIVE(jint, RegisterLicense, jstring p_USB_SN, jstring p_USB_PW, jstring p_Activate_SN, jstring p_Activate_PW)
{
	jstring args[] = { p_USB_SN, p_USB_PW, p_Activate_SN, p_Activate_PW };
	int i;
	for (i = 0; i < 4; i++)
		if (args[i] == NULL || (*env)->GetStringLength(env, args[i]) == 0)
			return AY_INVALID_ARGUMENT;
	// The stand-in licence server refuses every licence.
	return AY_LICENSE_NOT_REGISTERED;
}

NATIVE(jint, GetLicenseInformation, jobject outValue)
{
	return AY_LICENSE_NOT_REGISTERED;
}

// Reads line n of the quarantine list; 0 when there is none.
static int listLine(int n, char *line)
{
	char path[PATH];
	FILE *f = fopen(pathOf(path, basePath, "quarantine/list"), "r");
	int i, found = 0;
	if (f == NULL)
		return 0;
	for (i = 0; i <= n && (found = fgets(line, LINE, f) != NULL); i++)
		;
	fclose(f);
	return found;
}

// Splits a list line into its 11 fields: the key's time and index, then itemFields.
static void splitLine(char *line, char **fields)
{
	int i;
	line[strcspn(line, "\n")] = 0;
	for (i = 0; i < 11; i++)
		if ((fields[i] = strsep(&line, "\t")) == NULL)
			fields[i] = "";
}

// Fills an item from line n of the quarantine list.
static int fillItem(JNIEnv *env, int n, jobject item)
{
	char line[LINE], *fields[11];
	int i;
	NEED(2);
	if (!listLine(n, line))
		return AY_END_OF_LIST;
	splitLine(line, fields);
	setKey(env, item, atoll(fields[0]), atoi(fields[1]));
	for (i = 0; i < 9; i++)
		if (i >= 4 && i <= 6)
			setInt(env, item, itemFields[i], atoi(fields[i + 2]));
		else
			setString(env, item, itemFields[i], fields[i + 2]);
	return AY_SUCCESS;
}

// Restores or deletes the stored file of a key, then drops its line from the list.
static int takeItem(JNIEnv *env, jobject key, int restore)
{
	char line[LINE], copy[LINE], *fields[11], quarantine[PATH], list[PATH], newList[PATH], stored[PATH];
	int result = AY_INVALID_ARGUMENT;
	FILE *in, *out;
	NEED(2);
	pathOf(list, pathOf(quarantine, basePath, "quarantine"), "list");
	if ((in = fopen(list, "r")) == NULL)
		return AY_INVALID_ARGUMENT;
	if ((out = fopen(pathOf(newList, quarantine, "list.new"), "w")) == NULL) {
		fclose(in);
		return AY_INVALID_ARGUMENT;
	}
	while (fgets(line, LINE, in) != NULL) {
		splitLine(strcpy(copy, line), fields);
		if (result == AY_INVALID_ARGUMENT && atoll(fields[0]) == getLong(env, key, "quarantineTime")
				&& atoi(fields[1]) == getInt(env, key, "index")) {
			snprintf(stored, PATH, "%s/%s_%s", quarantine, fields[0], fields[1]);
			result = (restore ? moveFile(stored, fields[2]) : unlink(stored)) == 0 ? AY_SUCCESS : AY_FAIL;
			if (result == AY_SUCCESS)
				continue;
		}
		fputs(line, out);
	}
	fclose(in);
	fclose(out);
	rename(newList, list);
	return result;
}

NATIVE(jint, QuarantineItemAdd, jobject item)
{
	char line[LINE], *fields[11], text[LEN], quarantine[PATH], stored[PATH];
	jlong now = time(NULL);
	int i, index = 0;
	FILE *f;
	NEED(2);
	mkdir(pathOf(quarantine, basePath, "quarantine"), 0755);
	// The new index is one past the highest in the list (a+ reads from its top).
	if ((f = fopen(pathOf(stored, quarantine, "list"), "a+")) == NULL)
		return AY_FAIL;
	while (fgets(line, LINE, f) != NULL) {
		splitLine(line, fields);
		if (atoi(fields[1]) >= index)
			index = atoi(fields[1]) + 1;
	}
	snprintf(stored, PATH, "%s/%lld_%d", quarantine, (long long) now, index);
	if (moveFile(getString(env, item, "itemPath", text), stored) != 0) {
		fclose(f);
		return AY_FAIL_OPEN_FILE;
	}
	fprintf(f, "%lld\t%d", (long long) now, index);
	for (i = 0; i < 9; i++)
		if (i >= 4 && i <= 6)
			fprintf(f, "\t%d", getInt(env, item, itemFields[i]));
		else
			fprintf(f, "\t%s", getString(env, item, itemFields[i], text));
	fprintf(f, "\n");
	fclose(f);
	setKey(env, item, now, index);
	return AY_SUCCESS;
}

NATIVE(jint, QuarantineItemDel, jobject itemKey)
{
	return takeItem(env, itemKey, 0);
}

NATIVE(jint, QuarantineItemRestore, jobject itemKey)
{
	return takeItem(env, itemKey, 1);
}

// The next list line of an open enumeration's handle, or NULL.
static int *enumOf(jint handle)
{
	return handle >= 1 && handle <= MAX_ENUMS && enums[handle - 1] != 0 ? &enums[handle - 1] : NULL;
}

NATIVE(jint, QuarantineEnumFirst, jobject outEnumHandle, jobject outItem)
{
	int slot = 0, result;
	while (slot < MAX_ENUMS && enums[slot] != 0)
		slot++;
	if (slot == MAX_ENUMS)
		return AY_FAIL;
	result = fillItem(env, 0, outItem);
	if (result == AY_SUCCESS) {
		enums[slot] = 1;
		setInt(env, outEnumHandle, "value", slot + 1);
	}
	return result;
}

NATIVE(jint, QuarantineEnumNext, jint p_EnumHandle, jobject outItem)
{
	int *next = enumOf(p_EnumHandle), result;
	if (next == NULL)
		return AY_INVALID_ARGUMENT;
	result = fillItem(env, *next, outItem);
	if (result == AY_SUCCESS)
		(*next)++;
	return result;
}

NATIVE(jint, QuarantineEnumClose, jint p_EnumHandle)
{
	int *next = enumOf(p_EnumHandle);
	if (next == NULL)
		return AY_INVALID_ARGUMENT;
	*next = 0;
	return AY_SUCCESS;
}

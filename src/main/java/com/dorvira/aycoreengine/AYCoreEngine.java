/*
 * Java front end to a native scanning library reached through JNI. LoadJniModule loads the shared
 * library with System.load, and the native methods declared here can only be called once that
 * library is loaded. Scanners come from CreateScannerInstance, which wraps the native handle in a
 * ScannerInstance; that wrapper routes its scan, clean and release calls back to this engine. The
 * native methods return int codes meant to be read against AYResult and take objects such as
 * AYDetectItem, AYQuarantineItem or StringBuilder.
 */
package com.dorvira.aycoreengine;

import java.io.File;

public class AYCoreEngine {
	// Extended Functions
	public ScannerInstance CreateScannerInstance() {
		// The same Long object is handed to the native call and then stored in the
		// ScannerInstance. If creation does not return AY_SUCCESS, the method returns null, so
		// callers must check for it.
		Long instance = new Long(0);
		ScannerInstance scannerInstance = null;
		if (CreateScannerInstanceInternal(instance) == AYResult.AY_SUCCESS) {
			scannerInstance = new ScannerInstance(this, instance);
		}
		
		return scannerInstance;
	}
	
	// Load JNI module and return negative value on failure.
	public int LoadJniModule(String modulePath) {
		File javaModule = new File(modulePath);
		try {
			// System.load requires an absolute path, so a relative modulePath is first resolved
			// against the working directory.
			System.load(javaModule.getAbsolutePath());
		}
		catch(UnsatisfiedLinkError ex) {
			return AYResult.AY_FAIL;
		}
		return AYResult.AY_SUCCESS;
	}

	// Load ALYac Module
	public native int LoadModule(String p_ModulePath); 
	// Initialize ALYac
	public native int Initialize(String p_ModulePath, String p_BaseDataPath, String p_LogPath);
	// Load ALYac Engine
	public native int LoadEngine();
	// Uninitialize ALYac
	public native int Uninitialize();
	
	// Unload ALYac Engine
	public native int UnLoad();
	// Unload ALYac
	public native int TerminateService();
	
	// Option
	public native int SetOption(int optionType, int optionValue);
	public native int GetOption(int optionType);
	
	// Internal Method
	public native int CreateScannerInstanceInternal(Long instance);
	public native int ReleaseScannerInstance(Long instance);
	public native int ScanFile(Long instance, String p_FilePath, AYDetectItem detectItem);
	public native int CleanFile(String p_filePath);
	
	// State
	public native boolean IsScanning();
	/**
	 * The native code appends the product version to the given StringBuilder.
	 */
	public native int GetProductVersion(StringBuilder outProductVersion);
	public native int UpdateFileDownload(int p_updateType);
	public native int UpdateFilePatch(int p_permission);
	public native int RegisterLicense(String p_USB_SN, String p_USB_PW, String p_Activate_SN, String p_Activate_PW);
	public native int GetLicenseInformation(Integer outValue);	
	public native int QuarantineItemAdd(AYQuarantineItem item);	
	public native int QuarantineItemDel(final AYQuarantineKey itemKey);	
	public native int QuarantineItemRestore(final AYQuarantineKey itemKey);	
	public native int QuarantineEnumFirst(Integer outEnumHandle, AYQuarantineItem outItem);
	public native int QuarantineEnumNext(int p_EnumHandle, AYQuarantineItem outItem);
	public native int QuarantineEnumClose(int p_EnumHandle);
}

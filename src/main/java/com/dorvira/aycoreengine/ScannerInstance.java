/*
 * Pairs an AYCoreEngine with the handle from CreateScannerInstance and forwards scan, clean and
 * release calls to it.
 */
package com.dorvira.aycoreengine;

public class ScannerInstance {
	private AYCoreEngine aycoreengine = null;
	private Long instanceID = new Long(0);
	
	public ScannerInstance(AYCoreEngine aycoreengine, Long instanceID) {
		this.aycoreengine = aycoreengine;
		this.instanceID = instanceID;
	}
	
	//Release ScannerInstance
	public void Release() {
		aycoreengine.ReleaseScannerInstance(instanceID);
	}
	
	public int ScanFile(String filePath, AYDetectItem detectItem) {
		return aycoreengine.ScanFile(instanceID, filePath, detectItem);
	}
	
	/**
	 * Does not pass instanceID; the engine cleans by path alone.
	 */
	public int CleanFile(String filePath) {
		return aycoreengine.CleanFile(filePath);
	}
	
}

/*
 * Scan target kinds: a single file or a directory.
 */
package com.dorvira.aycoreengine;

public class AYScanType {
	public static final int AY_SCAN_TYPE_FILE = 0x00000001;
	public static final int AY_SCAN_TYPE_DIRECTORY = 0x00000002;
}

/*
 * Detected item kinds: file, registry entry or archive; the codes skip 3 and 4.
 */
package com.dorvira.aycoreengine;

public class AYDetectItemType {
	public static final int AY_ITEM_TYPE_FILE = 0x00000001;
	public static final int AY_ITEM_TYPE_REGISTRY = 0x00000002;
	public static final int AY_ITEM_TYPE_ARCHIVE = 0x00000005;
}

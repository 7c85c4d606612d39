/*
 * Bit-flag codes for detection categories, read by AYDetectItem.CategoryString to name a
 * detection's category. Each base category occupies a single bit in the low 16 bits. Each extended
 * category combines the AY_CATEGORY_TYPE_EXTENDED bit with one distinct bit above it.
 */
package com.dorvira.aycoreengine;

public class AYCategoryType {
	public static final int AY_CATEGORY_TYPE_NULL = 0x00000000;
	public static final int AY_CATEGORY_TYPE_ADWARE = 0x00000001;
	public static final int AY_CATEGORY_TYPE_VIRUS = 0x00000002;
	public static final int AY_CATEGORY_TYPE_WORM = 0x00000004;
	public static final int AY_CATEGORY_TYPE_BACKDOOR = 0x00000008;
	public static final int AY_CATEGORY_TYPE_TROJAN = 0x00000010;
	public static final int AY_CATEGORY_TYPE_SPYWARE = 0x00000020;
	public static final int AY_CATEGORY_TYPE_HIJACKER = 0x00000040;
	public static final int AY_CATEGORY_TYPE_EXPLOIT = 0x00000080;
	public static final int AY_CATEGORY_TYPE_HOST = 0x00000100;
	public static final int AY_CATEGORY_TYPE_HACKINGTOOL = 0x00000200;
	public static final int AY_CATEGORY_TYPE_ETC = 0x00000400;
	
	public static final int AY_CATEGORY_TYPE_EXTENDED = 0x00010000;
	/**
	 * Example: 0x00110000 is AY_CATEGORY_TYPE_EXTENDED (0x00010000) plus bit 0x00100000, and each
	 * following extended code doubles that upper bit.
	 */
	public static final int AY_CATEGORY_TYPE_EXT_P2P = 0x00110000;
	public static final int AY_CATEGORY_TYPE_EXT_RAT = 0x00210000;
	public static final int AY_CATEGORY_TYPE_EXT_KEYLOGGER = 0x00410000;
	public static final int AY_CATEGORY_TYPE_EXT_TOOL = 0x00810000;
	public static final int AY_CATEGORY_TYPE_EXT_KEYWORDHOOK = 0x01010000;
	public static final int AY_CATEGORY_TYPE_EXT_FREEWARE = 0x02010000;
	public static final int AY_CATEGORY_TYPE_EXT_MESSENGER = 0x04010000;
	public static final int AY_CATEGORY_TYPE_EXT_GAME = 0x08010000;
	public static final int AY_CATEGORY_TYPE_EXT_TOOLBAR = 0x10010000;
	/**
	 * Unlike the extended codes, this one does not carry the extended bit.
	 */
	public static final int AY_CATEGORY_TYPE_HURISTIC = 0x20000000;
}

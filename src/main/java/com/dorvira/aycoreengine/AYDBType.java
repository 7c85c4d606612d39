/*
 * Database type codes, numbered 1 to 3 rather than as bit flags.
 */
package com.dorvira.aycoreengine;

public class AYDBType {
	public static final int AY_DB_TYPE_TERA = 0x00000001;
	public static final int AY_DB_TYPE_BD = 0x00000002;
	public static final int AY_DB_TYPE_PH = 0x00000003;
}

/*
 * Update targets; AY_UPDATE_TYPE_ALL (3) is module (1) ORed with database (2).
 */
package com.dorvira.aycoreengine;

public class AYUpdateType {
	public static final int AY_UPDATE_TYPE_MODULE = 0x00000001;
	public static final int AY_UPDATE_TYPE_DB = 0x00000002;
	public static final int AY_UPDATE_TYPE_ALL = 0x00000003;
}

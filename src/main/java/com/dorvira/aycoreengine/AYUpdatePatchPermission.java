/*
 * Patch permission flags: none, or allow reloading the engine.
 */
package com.dorvira.aycoreengine;

public class AYUpdatePatchPermission {
	public static final int AY_PATCH_ALLOW_NONE = 0x00000000;
	public static final int AY_PATCH_ALLOW_ENGINE_RELOAD = 0x00000001;
}

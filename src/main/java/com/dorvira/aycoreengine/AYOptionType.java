/*
 * Option type keys for SetOption and GetOption in AYCoreEngine.
 */
package com.dorvira.aycoreengine;

public class AYOptionType {
	public static final int AY_OPTION_SCAN_HEURISTIC = 0x00000001;
}

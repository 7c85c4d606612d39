/*
 * Values for option settings; disable is 3, and 0 marks invalid.
 */
package com.dorvira.aycoreengine;

public class AYOptionValue {
	public static final int AY_OPTION_VALUE_INVALID = 0;
	public static final int AY_OPTION_VALUE_ENABLE = 1;
	public static final int AY_OPTION_VALUE_DISABLE = 3;
}

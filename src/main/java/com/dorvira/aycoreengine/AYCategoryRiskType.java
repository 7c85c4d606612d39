/*
 * Integer risk levels, where a smaller nonzero number means higher risk and zero means no level.
 */
package com.dorvira.aycoreengine;

// Risk level
public class AYCategoryRiskType {
	public static final int AY_RISK_LOW = 5;
	public static final int AY_RISK_MEDIUM_LOW = 4;
	public static final int AY_RISK_MEDIUM = 3;
	public static final int AY_RISK_MEDIUM_HIGH = 2;
	public static final int AY_RISK_HIGH = 1;
	public static final int AY_RISK_NULL = 0;
}

/*
 * Quarantine record fields, with a constructor that starts every field at an empty or zero value.
 */
package com.dorvira.aycoreengine;

public class AYQuarantineItem {
	public AYQuarantineKey itemKey;
	public String itemPath;
	public String itemName;
	public String itemValue;
	public String itemSha;
	public int detectType;
	public int category;
	public int riskType;
	public String malwareName;
	public String id;
	
	/**
	 * No field is left null: the key is (0, 0), strings are empty, and category and risk use their
	 * null codes.
	 */
	public AYQuarantineItem() {
		itemKey = new AYQuarantineKey(0, 0);
		itemPath = new String();
		itemName = new String();
		itemValue = new String();
		itemSha = new String();
		detectType = 0;
		category = AYCategoryType.AY_CATEGORY_TYPE_NULL;
		riskType = AYCategoryRiskType.AY_RISK_NULL;
		malwareName = new String();
		id = new String();
	}
}

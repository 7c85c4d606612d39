/*
 * Holds one detection result as plain public fields and turns its numeric codes into display
 * labels. Each label method compares its field by exact equality against the constants of
 * AYCategoryType, AYCategoryRiskType or AYDetectItemType. When nothing matches, it falls back to a
 * catch-all label.
 */
package com.dorvira.aycoreengine;

public class AYDetectItem {
	public String filePath;
	public String malwareName;
	/**
	 * category holds one AYCategoryType code and risk one AYCategoryRiskType level, read by
	 * CategoryString and RiskString.
	 */
	public int category;
	public int risk;
	/**
	 * itemType holds an AYDetectItemType code, decoded by ItemTypeString.
	 */
	public int itemType;

	/**
	 * Matches only single exact codes: 0x00110000 gives "P2P" and 0x00010000 gives "Extended". A
	 * combined value such as 0x00000003 (adware plus virus) matches no branch and yields "None",
	 * while zero yields "Null".
	 */
	public String CategoryString() {
		String categoryString = "";
		// All compared constants are distinct, so the order of these checks does not change the
		// result.
		if (category == AYCategoryType.AY_CATEGORY_TYPE_ADWARE) 
			categoryString = "AdWare";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_BACKDOOR) 
			categoryString = "BackDoor";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_ETC) 
			categoryString = "Etc";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXPLOIT) 
			categoryString = "Exploit";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXT_FREEWARE) 
			categoryString = "Freeware";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXT_GAME) 
			categoryString = "Game";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXT_KEYLOGGER) 
			categoryString = "KeyLogger";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXT_KEYWORDHOOK) 
			categoryString = "KeywordHook";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXT_MESSENGER) 
			categoryString = "Messenger";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXT_P2P) 
			categoryString = "P2P";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXT_RAT) 
			categoryString = "Rat";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXT_TOOL) 
			categoryString = "Tool";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXT_TOOLBAR) 
			categoryString = "Toolbar";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_EXTENDED) 
			categoryString = "Extended";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_HACKINGTOOL) 
			categoryString = "HackingTool";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_HIJACKER) 
			categoryString = "Hijacker";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_HOST) 
			categoryString = "Host";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_HURISTIC) 
			categoryString = "Heuristic";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_NULL) 
			categoryString = "Null";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_SPYWARE) 
			categoryString = "Spyware";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_TROJAN) 
			categoryString = "Trojan";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_VIRUS) 
			categoryString = "Virus";
		else if (category == AYCategoryType.AY_CATEGORY_TYPE_WORM) 
			categoryString = "Worm";
		else
			categoryString = "None";
		
		return categoryString;
	}
	
	/**
	 * Tells a value of zero, labelled "null", apart from any value outside 0 to 5, labelled
	 * "none". For example, risk 2 yields "mediumhigh" and risk 7 yields "none".
	 */
	public String RiskString() {
		String RiskString = "";
		if (risk == AYCategoryRiskType.AY_RISK_HIGH) 
			RiskString = "high";
		else if (risk == AYCategoryRiskType.AY_RISK_LOW) 
			RiskString = "low";
		else if (risk == AYCategoryRiskType.AY_RISK_MEDIUM) 
			RiskString = "medium";
		else if (risk == AYCategoryRiskType.AY_RISK_MEDIUM_HIGH) 
			RiskString = "mediumhigh";
		else if (risk == AYCategoryRiskType.AY_RISK_MEDIUM_LOW) 
			RiskString = "mediumlow";
		else if (risk == AYCategoryRiskType.AY_RISK_NULL) 
			RiskString = "null";
		else
			RiskString = "none";
		
		return RiskString;
	}
	
	/**
	 * Only codes 1, 2 and 5 have labels, so values such as 3 or 4 yield "None".
	 */
	public String ItemTypeString() {
		String ItemTypeString = "";
		if (itemType == AYDetectItemType.AY_ITEM_TYPE_ARCHIVE) 
			ItemTypeString = "Archive";
		else if (itemType == AYDetectItemType.AY_ITEM_TYPE_FILE) 
			ItemTypeString = "File";
		else if (itemType == AYDetectItemType.AY_ITEM_TYPE_REGISTRY) 
			ItemTypeString = "Registry";
		else
			ItemTypeString = "None";
		
		return ItemTypeString;
	}
}

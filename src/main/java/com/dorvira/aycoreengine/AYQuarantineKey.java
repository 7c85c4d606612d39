/*
 * Identifies a quarantine entry by its quarantine time and an index.
 */
package com.dorvira.aycoreengine;

public class AYQuarantineKey {
	public long quarantineTime;
	public int index;
	
	public AYQuarantineKey(long quarantineTime, int index) {
		this.quarantineTime = quarantineTime;
		this.index = index;
	}
}

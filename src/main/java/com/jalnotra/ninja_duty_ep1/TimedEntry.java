/*
 * Record pairing an id (default -1) and a time with its own GroupList.
 */
package com.jalnotra.ninja_duty_ep1;

public final class TimedEntry {

	public int id = -1;
	public float time = 0;
	public GroupList groups = new GroupList();

}

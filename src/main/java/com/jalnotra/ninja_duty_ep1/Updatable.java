/*
 * Contract for objects advanced by a single no-argument update call.
 */
package com.jalnotra.ninja_duty_ep1;

public interface Updatable {
	public void update();
}

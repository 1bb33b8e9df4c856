/*
 * Contract for objects drawn by a single no-argument draw call.
 */
package com.jalnotra.ninja_duty_ep1;

public interface Renderable {
	public void draw();
}

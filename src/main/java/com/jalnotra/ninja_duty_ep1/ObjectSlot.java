package com.jalnotra.ninja_duty_ep1;

public final class ObjectSlot
{
	ObjectSlot parent = null;
	Mesh mesh = null;

	/**
	 * Each slot owns its own pool of 40 children, growing by 5.
	 */
	final ObjectPool children = new ObjectPool(40, 5);
}

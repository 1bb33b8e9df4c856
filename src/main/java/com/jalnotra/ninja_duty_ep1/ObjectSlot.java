package com.jalnotra.ninja_duty_ep1;

public final class ObjectSlot
{
	ObjectSlot next = null;
	Mesh owner = null;

	/**
	 * Each slot owns its own pool of 40, growing by 5.
	 */
	final ObjectPool pool = new ObjectPool(40, 5);
}

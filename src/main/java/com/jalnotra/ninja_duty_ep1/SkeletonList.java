/*
 * Holds skeletons in an array that grows by five slots when full; a non-positive size falls back
 * to ten slots.
 */
package com.jalnotra.ninja_duty_ep1;

public final class SkeletonList {
	private int growStep = 10;
	Skeleton[] skeletons = null;
	int count = 0;

	public SkeletonList(int size) {
		super();
		if (size > 0) skeletons = new Skeleton[size];
		else skeletons = new Skeleton[10];
		growStep = 5;
		count = 0;
	}

	/**
	 * The first skeleton added (the ninja); no bounds check against count.
	 */
	public final Skeleton first() {
		return skeletons[0];
	}

	/**
	 * Like first, reads slot 1 without checking count, so it returns null until a second skeleton
	 * is added.
	 */
	public final Skeleton getSecond() {
		return skeletons[1];
	}

	public final void add(Skeleton item) {
		if (skeletons.length > count) {
			skeletons[count] = item;
			count++;
		} else {
			Skeleton[] temporaryArray = new Skeleton[skeletons.length + growStep];
			System.arraycopy(skeletons, 0, temporaryArray, 0, skeletons.length);
			skeletons = temporaryArray;
			skeletons[count] = item;
			count++;
		}
	}
}

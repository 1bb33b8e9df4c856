package com.jalnotra.ninja_duty_ep1;

public final class TimedEntryList {
	/** 拡張ステップ */
	int growStep = 10;

	/** エントリ */
	TimedEntry[] entries = null;

	/** エントリ数 */
	int count = 0;
	
	/**
	 * Holds 20 entries to start with, and growStep is 5; this class has no add method.
	 */
	public TimedEntryList() {
		entries = new TimedEntry[20];
		growStep = 5;
		count = 0;
	}

}

package com.jalnotra.ninja_duty_ep1;

public final class TimedEntryList {
	/** 拡張ステップ */
	int growStep = 10;

	/** エントリ */
	TimedEntry[] entries = null;

	/** エントリ数 */
	int count = 0;
	
	/**
	 * Holds 20 entries to start with, and growStep is 5.
	 */
	public TimedEntryList() {
		entries = new TimedEntry[20];
		growStep = 5;
		count = 0;
	}

	/** Appends an entry, growing the array by growStep when it is full. */
	public final void add(TimedEntry entry) {
		if (entries.length <= count) {
			TimedEntry[] grown = new TimedEntry[entries.length + growStep];
			System.arraycopy(entries, 0, grown, 0, entries.length);
			entries = grown;
		}
		entries[count] = entry;
		count++;
	}

}

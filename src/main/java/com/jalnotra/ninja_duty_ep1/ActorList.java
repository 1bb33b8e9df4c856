/*
 * Append-only growable array of Sensor references; add writes at index count and, once all 100
 * initial slots are full, copies into an array growStep (10) longer.
 */
package com.jalnotra.ninja_duty_ep1;

public final class ActorList {
	private int growStep = 10;

    Sensor[] items = null;		// 格納アイテム
    int count = 0;					// 格納数

	public ActorList() {
		items = new Sensor[100];
		growStep = 10;
		count = 0;
	}

    public final void add(Sensor item) {
        
    	if (items.length > (count)) {
			items[count] = item;
            count += 1;
        }
        else {
        	Sensor[] temp = new Sensor[items.length + growStep];
            System.arraycopy(items, 0, temp, 0, items.length);
            items = temp;
            items[count] = item;
            count += 1;
        }
	}

}

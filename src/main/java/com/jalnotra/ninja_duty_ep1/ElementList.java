/*
 * Append-only growable array of Actor references starting at 10 slots; add writes at index count,
 * and the eleventh add copies into a 15-slot array because growStep is 5.
 */
package com.jalnotra.ninja_duty_ep1;

public final class ElementList {
	private int growStep = 10;
    Actor[] items = null;		// 格納アイテム
    int count = 0;					// 格納数

	public ElementList() {
		items = new Actor[10];
		growStep = 5;
		count = 0;
	}

    public final void add(Actor item) {
        
    	if (items.length > (count)) {
			items[count] = item;
            count += 1;
        }
        else {
        	Actor[] temp = new Actor[items.length + growStep];
            System.arraycopy(items, 0, temp, 0, items.length);
            items = temp;
            items[count] = item;
            count += 1;
        }
	}

}

/*
 * Growable list of ints that appends in place and, when full, reallocates with 10 more slots; size
 * counts the used prefix of values.
 */
package com.jalnotra.ninja_duty_ep1;

public final class IntList {
    int[] values = null;
    int size = 0;
    private int growStep = 10;

    public IntList() {
        this.values = new int[10];
        this.growStep = 10;
        this.size = 0;
    }

    public final void add(int value) {
        if (this.values.length > this.size) {
            this.values[this.size] = value;
            ++this.size;
        } else {
            // Growth is linear: from the initial 10, the 11th add makes the array 20 long and the
            // 21st makes it 30.
            int[] grown = new int[this.values.length + this.growStep];
            System.arraycopy(this.values, 0, grown, 0, this.values.length);
            this.values = grown;
            this.values[this.size] = value;
            ++this.size;
        }
    }

    /**
     * Does nothing on an empty list.
     */
    public final void setFirst(int value) {
        if (this.size > 0) {
            this.values[0] = value;
        }

    }
}

/*
 * Growable InventoryEntry array: addSlot appends at size, growing capacity by 5 when full. getSlot
 * does not compare index with size, so unfilled slots read as null.
 */
package com.jalnotra.ninja_duty_ep1;

public final class InventoryList {
    private int growSize = 10;
    InventoryEntry[] slots = null;
    int size = 0;

    public InventoryList() {
        this.slots = new InventoryEntry[10];
        this.growSize = 5;
        this.size = 0;
    }

    public final InventoryEntry getSlot(int index) {
        return this.slots[index];
    }

    public final void addSlot(InventoryEntry slot) {
        if (this.slots.length > this.size) {
            this.slots[this.size] = slot;
            this.size++;
            return;
        }
        // Example: the eleventh add grows capacity from 10 to 15.
        InventoryEntry[] newArray = new InventoryEntry[(this.slots.length + this.growSize)];
        System.arraycopy(this.slots, 0, newArray, 0, this.slots.length);
        this.slots = newArray;
        this.slots[this.size] = slot;
        this.size++;
    }
}

/*
 * Growable array of Mesh references in which count marks the used prefix; add appends and, when
 * full, grows the array by growSize slots, while copyFrom overwrites the prefix with another
 * list's entries, reallocating only if they do not fit.
 */
package com.jalnotra.ninja_duty_ep1;

public final class MeshList {
    private int growSize = 10;
    Mesh[] items = null;
    int count = 0;

    public MeshList(int capacity, int growth) {
        if (capacity > 0) {
            this.items = new Mesh[capacity];
        } else {
            // A capacity or growth of zero or less falls back to 10.
            this.items = new Mesh[10];
        }
        if (growth > 0) {
            this.growSize = growth;
        }
        this.count = 0;
    }

    public final Mesh get(int index) {
        return this.items[index];
    }

    public final void add(Mesh mesh) {
        if (this.items.length > this.count) {
            this.items[this.count] = mesh;
            this.count++;
            return;
        }
        // Example: capacity 10, growth 5: the eleventh add copies into a 15-slot array.
        Mesh[] grown = new Mesh[(this.items.length + this.growSize)];
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        this.items = grown;
        this.items[this.count] = mesh;
        this.count++;
    }

    // Replaces the contents with those of the given list.
    public final void copyFrom(MeshList meshList) {
        if (meshList.count > this.items.length) {
            this.items = new Mesh[meshList.count];
        }
        System.arraycopy(meshList.items, 0, this.items, 0, meshList.count);
        this.count = meshList.count;
    }

    public final int size() {
        return this.count;
    }
}

/*
 * Growable array of TextureData entries kept in insertion order; it starts with room for 30 and
 * grows by 10 each time it is full, so the 31st add yields capacity 40.
 */
package com.jalnotra.ninja_duty_ep1;

public final class TextureList {
    TextureData[] items = null;
    int size = 0;
    private int growStep = 10;

    public TextureList() {
        this.items = new TextureData[30];
        this.growStep = 10;
        this.size = 0;
    }

    public final void add(TextureData texture) {
        if (this.items.length > this.size) {
            this.items[this.size] = texture;
            ++this.size;
        } else {
            TextureData[] grown = new TextureData[this.items.length + this.growStep];
            System.arraycopy(this.items, 0, grown, 0, this.items.length);
            this.items = grown;
            this.items[this.size] = texture;
            ++this.size;
        }
    }
}

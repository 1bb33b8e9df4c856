package com.jalnotra.ninja_duty_ep1;

/**
 * Wraps a Mesh together with its count and stacking data.
 */
final class InventoryEntry {
    public Mesh item = null;
    public int count = 0;
    public int stackLimit = 2;
    public int rarity = 0;
    public float scale = 1.0f;

    InventoryEntry(Mesh mesh) {
        this.item = mesh;
    }
}

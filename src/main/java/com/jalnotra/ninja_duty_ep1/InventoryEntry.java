package com.jalnotra.ninja_duty_ep1;

/**
 * Wraps a weapon Mesh together with its ammo count, mana cost, ammo item type and throw power.
 */
final class InventoryEntry {
    public Mesh item = null;
    public int count = 0;
    public int manaCost = 2;
    public int ammoType = 0;
    public float power = 1.0f;

    InventoryEntry(Mesh mesh) {
        this.item = mesh;
    }
}

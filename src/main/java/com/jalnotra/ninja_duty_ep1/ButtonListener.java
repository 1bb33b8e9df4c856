/*
 * Callback that InventoryHud fires when a pressed button is released.
 */
package com.jalnotra.ninja_duty_ep1;

public interface ButtonListener {
    void onClick(HudButton button);
}

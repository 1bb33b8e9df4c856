/*
 * Growable HudButton array: 36 initial slots, count in use, growing by one.
 */
package com.jalnotra.ninja_duty_ep1;

public final class ButtonList {
    int growSize = 10;
    HudButton[] buttons = null;
    int count = 0;

    public ButtonList() {
        this.buttons = new HudButton[36];
        this.growSize = 1;
        this.count = 0;
    }
}

/*
 * Data for one rounded HUD button, filled by InventoryHud.addButton, rendered by draw and updated
 * by touches.
 */
package com.jalnotra.ninja_duty_ep1;

import android.graphics.LinearGradient;
import android.graphics.RectF;

public final class HudButton {
    public String label = "";
    public int fillColor = -15689506;
    public int textColor = -15689506;
    /**
     * Touch sets 2 on a down inside, 1 on moving inside, 3 on an enabled release.
     */
    public int buttonState = 0;
    public RectF bounds = new RectF();
    public RectF innerBounds = new RectF();
    public float cornerRadius = 1.0f;
    public float textX = 0.0f;
    public float textY = 0.0f;
    public boolean enabled = false;
    public LinearGradient fillShader = null;
    public LinearGradient highlightShader = null;
    public ButtonListener listener = null;
    public int id = 0;
}

package com.jalnotra.ninja_duty_ep1;

/**
 * One animation segment: start frame (health), end frame (frames), the bone it moves, whether it
 * runs, and its current (posX) and previous (posY) local time.
 */
public final class Actor {
    public int health = 0;
    public int frames = 0;
    public Mesh entity = null;
    public boolean active = false;
    public float posX = 0.0F;
    public float posY = 0.0F;
}

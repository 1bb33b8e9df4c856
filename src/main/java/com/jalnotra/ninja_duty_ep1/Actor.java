package com.jalnotra.ninja_duty_ep1;

/**
 * One animation segment: start frame, end frame, the bone it moves, whether it runs, and its
 * current and previous local time.
 */
public final class Actor {
    public int startFrame = 0;
    public int endFrame = 0;
    public Mesh bone = null;
    public boolean active = false;
    public float time = 0.0F;
    public float previousTime = 0.0F;
}

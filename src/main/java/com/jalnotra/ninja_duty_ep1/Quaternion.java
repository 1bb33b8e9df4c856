package com.jalnotra.ninja_duty_ep1;

/**
 * A rotation as x, y, z, w; starts as the identity.
 */
public final class Quaternion {
    public float x = 0.0F;
    public float y = 0.0F;
    public float z = 0.0F;
    public float w = 1.0F;

    /**
     * Sets all four parts as given; no normalization is done.
     */
    public final void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}

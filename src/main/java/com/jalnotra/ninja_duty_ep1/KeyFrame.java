package com.jalnotra.ninja_duty_ep1;

/**
 * Plain holder of data fields, with no behavior of its own.
 */
public final class KeyFrame {
    public float weight = 0.0f;
    public Vec3 position = new Vec3();
    public Quaternion velocity = new Quaternion();
    public float rate = 0.0f;
    public int level = 0;
}

/*
 * One animation key filled from a keys line of a model; rotation starts as the identity, every
 * other field as zero.
 */
package com.jalnotra.ninja_duty_ep1;

public final class KeyFrame {
    public float value = 0.0f;
    public Vec3 position = new Vec3();
    public Quaternion rotation = new Quaternion();
    public float time = 0.0f;
    public int eventId = 0;
}

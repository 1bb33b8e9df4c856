/*
 * Mutable 3D float vector with in-place set and normalize, plus helpers that write into a
 * caller-given out vector instead of allocating one.
 */
package com.jalnotra.ninja_duty_ep1;

public final class Vec3 {
    public float x = 0.0F;
    public float y = 0.0F;
    public float z;

    Vec3() {
        z = 0.0F;
    }

    Vec3(float z) {
        this.z = z;
    }

    /**
     * Cosine easing: the weight (1 - cos(pi*t))/2 is 0 at t=0, 0.5 at t=0.5 and 1 at t=1, changing
     * slowly near both ends; t is not clamped, so t=2 gives weight 0 again.
     */
    public static void lerp(Vec3 out, float t, Vec3 from, Vec3 to) {
        double weight = (1.0D - Math.cos(t * 3.141592653589793D)) / 2.0D;
        out.x = (float) (from.x * (1.0D - weight) + to.x * weight);
        out.y = (float) (from.y * (1.0D - weight) + to.y * weight);
        out.z = (float) (weight * to.z + from.z * (1.0D - weight));
    }

    public static float cosineLerp(float t, float from, float to) {
        double weight = (1.0D - Math.cos(t * 3.141592653589793D)) / 2.0D;
        return (float) (weight * to + from * (1.0D - weight));
    }

    /**
     * A zero vector is left unchanged, which avoids dividing by a zero length.
     */
    public final void normalize() {
        if (x != 0.0F || y != 0.0F || z != 0.0F) {
            float scale = 1.0F / (float) Math.sqrt(x * x + y * y + z * z);
            x *= scale;
            y *= scale;
            z *= scale;
        }

    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vec3 other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public final void subtract(Vec3 out, Vec3 other) {
        out.set(x - other.x, y - other.y, z - other.z);
    }

    /**
     * Squared Euclidean distance with no square root, suited to comparing against a squared
     * radius.
     */
    public final float distanceSquared(Vec3 other) {
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    /**
     * Writes this × other; out must not be this or other, because out.x is stored before x and
     * other.x are read again for out.y and out.z.
     */
    public final void cross(Vec3 out, Vec3 other) {
        out.x = y * other.z - z * other.y;
        out.y = z * other.x - x * other.z;
        out.z = x * other.y - y * other.x;
    }

    public final float distanceSquared(float otherX, float otherY, float otherZ) {
        return (x - otherX) * (x - otherX) + (y - otherY) * (y - otherY) + (z - otherZ) * (z - otherZ);
    }
}

package com.jalnotra.ninja_duty_ep1;

/**
 * Told when a thrown projectile hits something, with the probe that found the hit.
 */
public interface CameraListener {
    /**
     * Receiving the camera lets the listener call clearHit or bounceBack on that projectile.
     */
    void onHit(Camera camera, Sensor probe);
}

package com.jalnotra.ninja_duty_ep1;

/**
 * The material of one mesh; it only stores its specular strength.
 */
public final class Skin {
    public float specular = 0.0F;

    /**
     * Stored as given, with no clamping to any range.
     */
    public final void setSpecular(float specular) {
        this.specular = specular;
    }
}

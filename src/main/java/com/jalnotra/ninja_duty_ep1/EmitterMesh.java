/*
 * Mesh built with shallow false, so it gets a collision box, a skin and eight texture slots.
 */
package com.jalnotra.ninja_duty_ep1;

final class EmitterMesh extends Mesh {
    public int index = -1;
    public NinjaPlayer shape = null;
    public float spread = 0.05f;
    public int particleLimit = 512;
    public float[] transform = new float[16];

    EmitterMesh() {
        super(false, false);
    }
}

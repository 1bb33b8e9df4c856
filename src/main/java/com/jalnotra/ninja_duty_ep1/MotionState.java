/*
 * Keeps a mode, radius, three offset and limit values and six four-value planes. setMaxOffset
 * stores the magnitude of its argument as a positive limit and as negative fourth entries of
 * planes 2 and 5.
 */
package com.jalnotra.ninja_duty_ep1;

/**
 * Starts with every offset, limit and plane entry at zero.
 */
public final class MotionState {
    public int mode = 0;
    public float radius = 0.0f;
    public final float[] offset = new float[3];
    public final float[] limits = new float[3];
    public final float[][] planes = new float[6][4];

    MotionState() {
        this.offset[0] = 0.0f;
        this.offset[1] = 0.0f;
        this.offset[2] = 0.0f;
        this.limits[0] = 0.0f;
        this.limits[1] = 0.0f;
        this.limits[2] = 0.0f;
        for (int i = 0; i < 6; i++) {
            this.planes[i][0] = 0.0f;
            this.planes[i][1] = 0.0f;
            this.planes[i][2] = 0.0f;
            this.planes[i][3] = 0.0f;
        }
    }

    /**
     * Example: maxOffset 3 or -3 both give limits[0] = 3 and planes[2][3] = planes[5][3] = -3.
     */
    public final void setMaxOffset(float maxOffset) {
        this.planes[5][3] = -Math.abs(maxOffset);
        this.planes[2][3] = -Math.abs(maxOffset);
        this.limits[0] = Math.abs(maxOffset);
    }
}

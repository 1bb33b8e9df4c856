package com.jalnotra.ninja_duty_ep1;

/**
 * The animation track of one bone: keys sorted by time and, per whole frame, the key to search from.
 */
public final class Effect {
    /**
     * Indexed by the floor of the later time. Frames past the array's end start the key search at
     * 0.
     */
    public int[] frameIndex = new int[0];
    public KeyFrame[] keys = new KeyFrame[0];
}

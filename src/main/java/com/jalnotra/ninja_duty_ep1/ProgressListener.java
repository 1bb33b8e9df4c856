package com.jalnotra.ninja_duty_ep1;

/**
 * Told now and then while models load.
 */
public interface ProgressListener {
    /**
     * TagParser.load calls this once for each node line it reads.
     */
    void onProgress();
}

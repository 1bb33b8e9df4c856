/*
 * Owns a MeshList built with (25, 5), its count reset to zero.
 */
package com.jalnotra.ninja_duty_ep1;

final class PoolHolder {
    public final MeshList pool = new MeshList(25, 5);

    PoolHolder() {
        this.pool.count = 0;
    }
}

/*
 * Mutable holder whose single float value callers read and write directly.
 */
package com.jalnotra.ninja_duty_ep1;

final class FloatBox {
    public float value = 0.0f;
}

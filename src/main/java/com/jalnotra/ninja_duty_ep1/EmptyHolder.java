/*
 * Declares an empty final class that has no fields or methods.
 */
package com.jalnotra.ninja_duty_ep1;

public final class EmptyHolder {
}

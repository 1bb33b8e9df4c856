/*
 * Mutable box for a single Object reference, null until assigned.
 */
package com.jalnotra.ninja_duty_ep1;

final class Holder {
	Object value = null;
}

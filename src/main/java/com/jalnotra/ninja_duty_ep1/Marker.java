/*
 * Empty interface; implementing it only tags a type.
 */
package com.jalnotra.ninja_duty_ep1;

public interface Marker {

}

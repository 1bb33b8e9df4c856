/*
 * Callback receiving an object that was touched and the object touching it.
 */
package com.jalnotra.ninja_duty_ep1;

public interface ComboListener {
   void onCombo(GameObject touched, GameObject toucher);
}

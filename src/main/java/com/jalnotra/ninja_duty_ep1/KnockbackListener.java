/*
 * Callback for knockback, given the touched object and the object touching it.
 */
package com.jalnotra.ninja_duty_ep1;

public interface KnockbackListener {
   void onKnockback(GameObject touched, GameObject toucher);
}

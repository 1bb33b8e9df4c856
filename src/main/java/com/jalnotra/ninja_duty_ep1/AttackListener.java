package com.jalnotra.ninja_duty_ep1;

/**
 * Callback fired when one object attacks another. The float is a strength or position value given
 * by the caller.
 */
public interface AttackListener {
   void onAttack(GameObject npc, GameObject gameObject, float fx);
}

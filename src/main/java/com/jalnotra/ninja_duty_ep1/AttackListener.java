package com.jalnotra.ninja_duty_ep1;

/**
 * Callback fired when one object attacks another. The float is the damage given by the caller.
 */
public interface AttackListener {
   void onAttack(GameObject attacker, GameObject target, float damage);
}

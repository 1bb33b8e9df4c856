/*
 * Runs enemy behaviour and melee resolution per frame. update refreshes each eligible enemy's
 * offsets to the player and its contact bits from its sensors, applies delayed reactions,
 * responses to the player's state and patrol, keeps or drops the locked target, then handles wall
 * and floor contact and resolves the player's swing against the target and the target's swing
 * against the player. Enemy answers are queued rather than applied: reactToDistance and the first
 * phase of handlePlayerEncounter stamp hitTimer, hitDuration, nextAction and transitionFlag, and
 * update applies nextAction once elapsedTime - hitTimer reaches hitDuration. Results leave through
 * the listeners, hit resolver, effects quad and player.score.
 */
package com.jalnotra.ninja_duty_ep1;

public final class CombatAi {
   public CanvasTexture      statusHud      = null;
   private NinjaPlayer       player         = null;
   private CharacterList     enemies        = null;
   private TexturedQuad      effects        = null;
   /**
    * Combat clock built from update's dt. Every hitTimer stamp comes from it, and any frame that
    * ends with no locked target rebases pending stamps and sets it back to 0, so stamps only mean
    * something against this clock.
    */
   public float              elapsedTime    = 0;
   private FrameEventListener hitResolver    = null;
   /**
    * attackListener is called on counters, landed hits and wall damage, knockbackListener on wall
    * contact, and comboListener on the listed floor categories.
    */
   public AttackListener     attackListener = null;
   public KnockbackListener  knockbackListener = null;
   public ComboListener      comboListener  = null;
   /**
    * One index for the whole class rather than per enemy, so the position in
    * NinjaPlayer.ATTACK_STATES carries over from one reaction to the next, even across a change of
    * locked target.
    */
   private int               cycleIndex     = 0;

   /**
    * Only stores references and checks nothing, so every listener and the resolver must be
    * non-null before update reaches a wall contact, floor combo or resolved swing.
    */
   CombatAi(CanvasTexture statusHud, NinjaPlayer hero, TexturedQuad fx,
            CharacterList enemyList, FrameEventListener resolver,
            AttackListener attack, KnockbackListener knockback, ComboListener combo) {
      this.statusHud = statusHud;
      player = hero;
      enemies = enemyList;
      effects = fx;
      hitResolver = resolver;
      attackListener = attack;
      knockbackListener = knockback;
      comboListener = combo;
   }

   // Picks the enemy's next reaction once it is in reach, or moves it closer otherwise.
   private void reactToDistance(Character npc, float dist) {
      // This advances a round-robin index into NinjaPlayer.ATTACK_STATES and wraps it to 0 at the
      // array length, so successive reactions walk the table in order. It advances even when no
      // action is picked.
      cycleIndex++;
      if (cycleIndex >= NinjaPlayer.ATTACK_STATES.length)
         cycleIndex = 0;

      // Chooses only when no reaction is pending (hitTimer 0) and dist is under 1.1 ×
      // reachDistance; with reachDistance 2 the enemy acts below 2.2.
      if ((npc.hitTimer == 0) && (dist < npc.reachDistance * 1.1f)) {
         int nextAction = NinjaPlayer.ATTACK_STATES[cycleIndex];
         // These stamps queue the action rather than start it: update applies nextAction once
         // elapsedTime - hitTimer reaches hitDuration, set here to recoveryDelay.
         npc.hitTimer = elapsedTime;
         npc.hitDuration = npc.recoveryDelay;
         npc.swipeCount++;
         // these actions are only available to a sliding enemy
         if (!npc.isSliding()) {
            switch (nextAction) {
            case 105:
            case 106:
            case 112:
               // Returning here keeps the stamps already written, so a non-sliding enemy that
               // draws 105, 106 or 112 still waits out recoveryDelay with its earlier nextAction.
               return;
            }
         }
         // An attacking enemy answers the player's 87/88/89 state with a fixed code. It also waits
         // 1.5 times as long, for example 0.6 recoveryDelay gives 0.9.
         if (npc.isAttacking()) {
            switch (player.actionState) {
            case 87:
               nextAction = 57;
               break;
            case 88:
               nextAction = 55;
               break;
            case 89:
               nextAction = 56;
               break;
            }
            npc.hitDuration = npc.recoveryDelay * 1.5f;
         }
         npc.nextAction = nextAction;
         // 256 makes update apply nextAction through requestState when the wait ends; only 512
         // selects changeState.
         npc.transitionFlag = 256;
      } else {
         // At exactly 1.1 × reach neither branch runs. Farther out, a slide-capable enemy beyond
         // twice its reach requests state 3 and otherwise state 1; with reachDistance 1, dist 2.5
         // gives 3 for a slider and dist 1.5 gives 1.
         if ((npc.hitTimer == 0) && (dist > npc.reachDistance * 1.1f)) {
            if ((dist > 2.f * npc.reachDistance) && npc.canSlide())
               npc.requestState(3);
            else
               npc.requestState(1);
         }
      }
   }

   // Resolves the player's attack against an enemy: guarded, countered or hit.
   private void handlePlayerEncounter(NinjaPlayer hero, Character npc, float dist, float reach,
                               int fail, int save, int willSave, int resolverFail,
                               int resolverSuccess) {
      // swipeCount identifies the current player swing. lastHitCounter and lastInput
      // record which swing each phase has already handled, so every phase runs at most once per
      // swing.
      if (npc.lastHitCounter != hero.swipeCount) {
         // First phase: pick the enemy's answer. willSave 0 forces fail, a slide answer (3) needs
         // canSlide, and any other willSave is taken only by an attacking enemy. For state 56
         // (fail 87, willSave 64) an attacking enemy answers 64 and an idle one 87.
         if (willSave != 0) {
            if (npc.isAttacking()) {
               switch (willSave) {
               case 3:
                  if (npc.canSlide())
                     npc.nextAction = willSave;
                  else
                     npc.nextAction = fail;
                  break;
               default:
                  npc.nextAction = willSave;
                  break;
               }
            } else {
               switch (willSave) {
               case 3:
                  if (npc.canSlide())
                     npc.nextAction = willSave;
                  else
                     npc.nextAction = fail;
                  break;
               default:
                  npc.nextAction = fail;
                  break;
               }
            }
         } else
            npc.nextAction = fail;

         // Above 1.3 × baseReactionDelay the enemy shrugs off the setup phase and only loses 2% of
         // baseReactionDelay. Otherwise a delayed transition of length reactionDelay is armed.
         if (npc.reactionDelay >= npc.baseReactionDelay * 1.3f) {
            npc.reactionDelay -= npc.baseReactionDelay * 0.02f;
         } else {
            // 512 makes update apply nextAction through changeState rather than requestState once
            // reactionDelay has passed.
            npc.transitionFlag = 512;
            npc.hitTimer = elapsedTime;
            npc.hitDuration = npc.reactionDelay;
            // lastHitCounter is written only here, so while the meter is at or above 1.3 × base
            // this phase repeats every frame: base 1 and meter 1.35 falls to 1.33, 1.31, 1.29, and
            // the delay is armed on the fourth frame.
            npc.lastHitCounter = hero.swipeCount;
         }
      } else if (npc.lastInput != hero.swipeCount) {
         // Only the part of the swing before hitFrame counts here. The enemy must already be in
         // the fail action, and within reach.
         if ((hero.progress < hero.hitFrame) && (dist < reach) &&
             (npc.actionState == fail)) {
            if (npc.isFacingRight()) {
               // Push goes along the enemy's facing and is scaled from hero.attackPower, for example
               // attackPower 3 gives knockback ±15.
               npc.knockback = hero.attackPower * 5.f;
            } else {
               npc.knockback = -hero.attackPower * 5.f;
            }
            // Recording the swing closes the block, counter and hit branches for it, so one swing
            // is blocked at most once.
            npc.lastInput = hero.swipeCount;

            hitResolver.onEvent(npc, resolverFail);
            // Each blocked swing adds 20% of baseReactionDelay to the enemy's combo meter before it
            // picks a new reaction.
            npc.reactionDelay += npc.baseReactionDelay * 0.2f;
            // A new reaction is queued only if update has already cleared the delay armed in the
            // first phase (hitTimer 0); otherwise this call only advances cycleIndex.
            reactToDistance(npc, dist);
         } else if (((hero.progress < hero.hitFrame) && (dist < reach) &&
                     (npc.actionState == willSave)) &&
                    (willSave != 0)) {
            npc.lastInput = hero.swipeCount;
            // A slide (3) only consumes the swing. Any other matching response counters, resets
            // the combo meter, and shortens recovery by 10% of baseRecoveryDelay per counter.
            if (willSave != 3) {
               hitResolver.onEvent(npc, resolverSuccess);
               attackListener.onAttack(npc, hero, npc.attackPower * 1.1f);
               npc.reactionDelay = npc.baseReactionDelay;
               npc.recoveryDelay -= npc.baseRecoveryDelay * 0.1f;
               // A counter from enemy state 63 or 64 forces the hero into 82 or 81 through
               // changeState; any other state leaves the hero's state as it is.
               switch (npc.actionState) {
               case 63:
                  hero.changeState(82);
                  break;
               case 64:
                  hero.changeState(81);
                  break;
               }
               // score is player-side bookkeeping. A successful counter lowers it by 1 and a
               // landed hit raises it by 1.
               player.score -= 1;
               // Entries 12, 13 and 14 of the bone's world matrix serve as its x, y and z. The
               // effect sits 0.5 above and 0.5 along z toward the facing, with a fourth argument
               // of 1 or -1 to match; the last argument differs by outcome: 12 counter, 27 meter
               // break, 1 player hit, 2 block, 13 hit taken.
               if (npc.isFacingRight())
                  effects.place(npc.stage.selectedBone.worldMatrix.values[12],
                                npc.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                                npc.stage.selectedBone.worldMatrix.values[14] + 0.5f,
                                1f, 12);
               else
                  effects.place(npc.stage.selectedBone.worldMatrix.values[12],
                                npc.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                                npc.stage.selectedBone.worldMatrix.values[14] - 0.5f,
                                -1f, 12);
            }
         } else if (((hero.progress >= hero.hitFrame) &&
                     (hero.progress <= hero.hitFrame + 2)) && (dist < reach)) {
            // The swing connects only when the sign of playerOffsetZ agrees with the hero's facing
            // (zero or more with right, negative with left); otherwise lastInput stays unset and
            // the test repeats on later frames of the window.
            if (((npc.playerOffsetZ >= 0.f) && (hero.isFacingRight())) ||
                ((npc.playerOffsetZ < 0.f) && (!hero.isFacingRight()))) {
               npc.changeState(save);
               // Flag 512 halves the hero's attackPower field itself, so knockback, hitStrength
               // and the onAttack damage all use the halved value and the field keeps it after
               // this call; e.g. 30 becomes 15 and knockback 75.
               if (npc.hasFlag(512) ) {
                  hero.attackPower *= 0.5f;
               }
               if (npc.isFacingRight()) {
                  npc.knockback = hero.attackPower * 5.f;
               } else {
                  npc.knockback = -hero.attackPower * 5.f;
               }
               // Strong hits (attackPower > 25) by a fighter above level 6 give both fighters a
               // one-frame 0.2 speed window at their hitFrame.
               if ((hero.attackPower > 25.f) && (hero.level > 6.f)) {
                  npc.setSpeedWindow(npc.hitFrame, 1, 0.2f);
                  hero.setSpeedWindow(hero.hitFrame, 1, 0.2f);
               }
               npc.hitStrength = hero.attackPower;

               hitResolver.onEvent(npc, resolverSuccess);
               // Each landed hit adds 10% of baseReactionDelay; starting from base, the 1.5 check
               // below is met on about the fifth hit unless a block or counter changes the meter
               // in between.
               npc.reactionDelay += npc.baseReactionDelay * 0.1f;
               // At 150% of baseReactionDelay the meter and recovery drop to zero and a separate effect
               // plays.
               if (npc.reactionDelay / npc.baseReactionDelay >= 1.5f) {
                  npc.reactionDelay = 0;
                  npc.recoveryDelay = 0;
                  if (npc.isFacingRight())
                     effects.place(npc.stage.selectedBone.worldMatrix.values[12],
                                   npc.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                                   npc.stage.selectedBone.worldMatrix.values[14] + 0.5f,
                                   1f, 27);
                  else
                     effects.place(npc.stage.selectedBone.worldMatrix.values[12],
                                   npc.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                                   npc.stage.selectedBone.worldMatrix.values[14] - 0.5f,
                                   -1f, 27);
               }
               npc.lastInput = hero.swipeCount;
               attackListener.onAttack(hero, npc, hero.attackPower);
               player.score += 1;
               if (hero.isFacingRight())
                  effects.place(hero.stage.selectedBone.worldMatrix.values[12],
                                hero.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                                hero.stage.selectedBone.worldMatrix.values[14] + 0.5f,
                                1f, 1);
               else
                  effects.place(hero.stage.selectedBone.worldMatrix.values[12],
                                hero.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                                hero.stage.selectedBone.worldMatrix.values[14] - 0.5f,
                                -1f, 1);
            }
         } else if (hero.progress > hero.hitFrame + 2) {
            // Past hitFrame + 2 with no block, counter or hit, the swing is closed and both meters
            // go back to base, which also undoes the recoveryDelay cuts made by counters.
            npc.lastInput = hero.swipeCount;
            npc.reactionDelay = npc.baseReactionDelay;
            npc.recoveryDelay = npc.baseRecoveryDelay;
         }
      }
   }

   // Resolves the enemy's attack against the player: blocked or hit.
   private void resolvePairEncounter(NinjaPlayer own, NinjaPlayer other, float dist,
                                     float reach, int fail, int save, int resolverFail,
                                     int resolverSuccess) {
      // The player's lastInput stores the last enemy swing it has already handled, as the enemy's
      // lastInput does for the player's swings.
      if (own.lastInput != other.swipeCount) {
         // Block test for the enemy's swing: it is still before its hitFrame, the player is within
         // reach and already in the fail stance that update chose for this attack.
         if ((other.progress < other.hitFrame) && (dist < reach) &&
             (own.actionState == fail)) {
            if (own.isFacingRight()) {
               own.knockback = other.attackPower * 5.f;
            } else {
               own.knockback = -other.attackPower * 5.f;
            }
            own.lastInput = other.swipeCount;

            // A block resets the attacker's recoveryDelay and adds 10% of baseReactionDelay to
            // reactionDelay.
            other.recoveryDelay = other.baseRecoveryDelay;
            hitResolver.onEvent(own, resolverFail);
            other.reactionDelay += other.baseReactionDelay * 0.1f;
            // A block earns 2 score and a hit taken costs 2, twice the amounts used for the
            // player's own swings.
            player.score += 2;
            if (player.isFacingRight())
               effects.place(player.stage.selectedBone.worldMatrix.values[12],
                             player.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                             player.stage.selectedBone.worldMatrix.values[14] + 0.5f,
                             1f, 2);
            else
               effects.place(player.stage.selectedBone.worldMatrix.values[12],
                             player.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                             player.stage.selectedBone.worldMatrix.values[14] - 0.5f,
                             -1f, 2);
         } else if (((other.progress >= other.hitFrame) &&
                     (other.progress <= other.hitFrame + 2)) && (dist < reach)) {
            // The hit lands only if the attacker has AI flag 8.
            if (((Character)other).hasAiFlag((1 << 3))) {
               own.changeState(save);
               if (own.hasFlag(512) ) 
                  other.attackPower *= 0.5f;

               if (own.isFacingRight()) {
                  own.knockback = other.attackPower * 5.f;
               } else {
                  own.knockback = -other.attackPower * 5.f;
               }
               // Unlike the player's hit, this threshold scales with the defender's damageScale.
               if ((other.attackPower > 25.f * own.damageScale) &&
                   (other.level > 6.f)) {
                  own.setSpeedWindow(own.hitFrame, 1, 0.2f);
                  other.setSpeedWindow(other.hitFrame, 1, 0.2f);
               }
               own.hitStrength = other.attackPower;

               own.lastInput = other.swipeCount;
               hitResolver.onEvent(own, resolverSuccess);
               // On a landed hit reactionDelay is restored, and recoveryDelay drops to 90% of
               // baseRecoveryDelay.
               other.reactionDelay = other.baseReactionDelay;
               other.recoveryDelay = other.baseRecoveryDelay;
               other.recoveryDelay -= other.baseRecoveryDelay * 0.1f;
               attackListener.onAttack(other, own, other.attackPower);
               player.score -= 2;
               if (other.isFacingRight())
                  effects.place(other.stage.selectedBone.worldMatrix.values[12],
                                other.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                                other.stage.selectedBone.worldMatrix.values[14] + 0.5f,
                                1f, 13);
               else
                  effects.place(other.stage.selectedBone.worldMatrix.values[12],
                                other.stage.selectedBone.worldMatrix.values[13] + 0.5f,
                                other.stage.selectedBone.worldMatrix.values[14] - 0.5f,
                                -1f, 13);
            }
         } else if (other.progress > other.hitFrame + 2.f) {
            // Past hitFrame + 2 with no block or hit, the swing is closed and the attacker's
            // meters return to base; a swing from an attacker without AI flag 8 ends here unless
            // it was blocked.
            own.lastInput = other.swipeCount;
            other.reactionDelay = other.baseReactionDelay;
            other.recoveryDelay = other.baseRecoveryDelay;
         }
      }
   }

   // True when the vertical gap between player and enemy is too large to engage.
   private static boolean isTargetBlocked (NinjaPlayer player, Character npc, float dist) {
      boolean blocked = true;
      if (!player.hasFlag((1 << 3))&&
          !npc.hasFlag((1 << 16)) ){
         if (((Math.abs(npc.playerOffsetY) > 0.5f)&&!npc.canSlide()) ||
             (Math.abs(npc.playerOffsetY) > dist)) {
         } else {
            blocked = false;
         }
      } else {
         blocked = false;
      }
      return blocked;
   }

   /**
    * Runs one frame. lockedTarget.value holds the locked target, or null. gliding tracks whether the
    * player glides toward it and is only true while a target exists.
    */
   final void update(double dt, Holder lockedTarget) {
      elapsedTime += dt;

      boolean gliding = (lockedTarget.value != null) ? player.isBoosted() : false;
      // Smallest |playerOffsetZ| among this frame's eligible enemies, locked target included; it
      // stays at MAX_VALUE when none qualify, so the lock-drop test after the loop cannot fire.
      float nearestGap = Float.MAX_VALUE;
      for (int j = 0; j < enemies.count; j++) {
         Character enemy = enemies.items[j];
         // Only enemies whose body has flag 16, traits bit 0x20 clear, and positive health take
         // part. A locked enemy that falls out of this set is released.
         if ((enemy.body.hasFlag((1 << 4))) &&
             ((enemy.traits & 0x20) == 0) && !(enemy.health <= 0)) {
            // playerOffsetZ and playerOffsetY hold the z and y offsets from this enemy to the player.
            // Their signs are read for facing.
            enemy.playerOffsetZ = player.stage.selectedBone.worldMatrix.values[14] -
               enemy.stage.selectedBone.worldMatrix.values[14];
            enemy.playerOffsetY = player.stage.selectedBone.worldMatrix.values[13] -
               enemy.stage.selectedBone.worldMatrix.values[13];
            // Bit 3 is rebuilt each frame: set when playerOffsetZ is positive while the enemy does
            // not face right, or negative while it does; e.g. offset 1.2 facing left sets it, and
            // offset 0 never does.
            enemy.removeFlag((1 << 3));
            if (enemy.playerOffsetZ > 0 && !enemy.isFacingRight())
               enemy.addFlag((1 << 3));
            else
            if (enemy.playerOffsetZ < 0 && enemy.isFacingRight())
               enemy.addFlag((1 << 3));

            // Bits 0, 1, 2, 9 and, below, 7 are cleared and rebuilt from the sensors every frame;
            // bits 5 and 6 are only added in this method and never cleared by it.
            enemy.removeFlag( (1 << 0));
            enemy.removeFlag( (1 << 1));
            enemy.removeFlag( (1 << 2));
            enemy.removeFlag( (1 << 9));
            // Any lower-sensor contact sets bit 1; hit mesh category 2 also sets bit 0, and
            // category 8 sets bit 5.
            if (enemy.lowerSensor.hit != 0) {
               if (enemy.lowerSensor.hitMesh.category == 2)
                  enemy.addFlag( (1 << 0));
               if (enemy.lowerSensor.hitMesh.category == 8)
                  enemy.addFlag( (1 << 5));
               enemy.addFlag( (1 << 1));
            }
            // A head contact sets bit 0 on category 2; on any other category it sets bit 2 only
            // when the sensor point is more than 2 below the bone's y.
            if (enemy.headSensor.hit != 0) {
               if (enemy.headSensor.hitMesh.category == 2)
                  enemy.addFlag( (1 << 0));
               else
               if (enemy.headSensor.position.y <
                   enemy.stage.selectedBone.worldMatrix.values[13] - 2)
                  enemy.addFlag( (1 << 2));
            }
            // A middle contact with a mesh sets bit 9, and category 8 adds bit 6.
            if (enemy.middleSensor.hit != 0) {
               if (enemy.middleSensor.hitMesh != null) {
                  enemy.addFlag( (1 << 9));
                  if (enemy.middleSensor.hitMesh.category == 8)
                     enemy.addFlag(1 << 6);
               }
            }
            enemy.removeFlag( (1 << 7));
            if ((Math.abs(enemy.playerOffsetZ) < 0.5f))
            { enemy.addFlag( (1 << 7)); }
            if ((Math.abs(enemy.playerOffsetZ) < nearestGap)) {
               nearestGap = Math.abs(enemy.playerOffsetZ);
            }

            // The locked target toggles its facing here every frame its AI flag 3 is clear, and
            // then skips the pending-reaction, response, patrol and lock handling below for this
            // frame.
            if ((enemy == lockedTarget.value) && !enemy.hasAiFlag( (1 << 3)) ) {
               enemy.toggleFacing();
            } else {
               // While a reaction is pending the enemy does nothing more this frame. When it
               // expires, hitTimer returns to 0, nextAction is applied unless the enemy is already
               // in it (transitionFlag 512 via changeState, anything else via requestState), and
               // handling continues below.
               if (enemy.hitTimer != 0) {
                  if (elapsedTime - enemy.hitTimer >= enemy.hitDuration) {
                     enemy.hitTimer = 0;
                     if (enemy.actionState != enemy.nextAction) {
                        if (enemy.transitionFlag == 512) {
                           enemy.changeState(enemy.nextAction);
                        } else {
                           enemy.requestState(enemy.nextAction);
                        }
                     }
                  } else
                     continue;
               }
               // An enemy with AI flag 3 that is not in state 8 answers the player's state and
               // ends its turn: 16 or 23 request 8 unless it is in 7, 24 requests 7 from a slider,
               // and 49 requests 5 from a slider, else 8. Other player states fall through.
               if ((enemy.hasAiFlag( (1 << 3))) &&
                        (enemy.actionState != (1 << 3))) {
                  if ((player.actionState == 16) ||
                           (player.actionState == 23)) {
                     if (enemy.actionState != 7)
                        enemy.requestState( (1 << 3));
                     continue;
                  } else if (player.actionState == 24) {
                     if (enemy.canSlide()) {
                        enemy.requestState(7);
                        continue;
                     } else {
                        if (enemy.actionState != 7)
                           enemy.requestState( (1 << 3));
                     }
                     continue;
                  } else if (player.actionState == 49) {
                     if (enemy.canSlide())
                        enemy.requestState(5);
                     else
                        enemy.requestState( (1 << 3));
                     continue;
                  }
               }
               // Enemies other than the locked target run the idle patrol. patrolTimer counts down
               // seconds between steps.
               if ((lockedTarget.value == null) ||
                   (lockedTarget.value != null) && (lockedTarget.value != enemy)) {
                  // AI flag 5 turns the enemy every frame it is set and restarts the patrol at
                  // step 1 with a 1-second wait.
                  if (enemy.hasAiFlag( (1 << 5))) {
                     enemy.toggleFacing();
                     enemy.patrolTimer = 1;
                     enemy.patrolStep = 1;
                  } else if ((enemy.hasAiFlag( (1 << 1)) ||
                                  enemy.hasAiFlag( (1 << 2))) &&
                                 !enemy.canSlide()) {
                     // For a non-slider, AI flag 2 enters state 4 and flag 1 alone turns it;
                     // either way the patrol restarts at step 1 after 1 second.
                     if (enemy.hasAiFlag( (1 << 2))) {
                        enemy.enterState( (1 << 2));
                     } else {
                        enemy.toggleFacing();
                     }
                     enemy.patrolTimer = 1.f;
                     enemy.patrolStep = 1;
                  } else if (enemy.patrolTimer <= 0) {
                     // idle patrol: alternate turning around and walking
                     switch (enemy.patrolStep) {
                     case 0:
                        enemy.toggleFacing();
                        enemy.patrolTimer = 1.f;
                        break;
                     case 1:
                        enemy.enterState(2);
                        enemy.patrolTimer = 2.f;
                        break;
                     case 2:
                        enemy.toggleFacing();
                        enemy.patrolTimer = 1.f;
                        break;
                     case 3:
                        enemy.enterState(2);
                        enemy.patrolTimer = 2.f;
                        break;
                     }
                     // patrolStep cycles through 0 to 3: turn, walk, turn, walk.
                     if (enemy.patrolStep + 1 > 3)
                        enemy.patrolStep = 0;
                     else
                        enemy.patrolStep++;
                  } else
                     enemy.patrolTimer -= dt;
               }
               // Runs for every enemy while a target is locked, except the locked target when it
               // is not boosted; the else branch, which can lock a target, covers the rest,
               // including that unboosted target.
               if ((lockedTarget.value != null) &&
                   ((lockedTarget.value != enemy) || (enemy.isBoosted()))) {
                  // Only a boosted locked target without flag bit 0 is driven here; other enemies
                  // in this branch get no further handling this frame.
                  if ((lockedTarget.value != null) && (lockedTarget.value == enemy) &&
                      (!enemy.hasFlag( (1 << 0))) && (enemy.isBoosted())) {
                     // The lock is released when the target is blocked at dist 1.1 while the
                     // player lacks flag bits 3 and 16, or is more than 5 away on z on the ground
                     // or 7 while jumping; e.g. a gap of 6 releases a grounded target but not a
                     // jumping one.
                     if (( (isTargetBlocked(player,enemy,1.1f))
                          &&
                          (!player.hasFlag((1 << 3)))&&
                          (!player.hasFlag((1 << 16)))
                          )||
                         (Math.abs(enemy.playerOffsetZ) > 5)&&(!enemy.isJumping()) ||
                         ((Math.abs(enemy.playerOffsetZ) > 7)&&enemy.isJumping()) ) {
                        lockedTarget.value = null;
                        gliding = false;
                        continue;
                     }
                     if (enemy.hasAiFlag( (1 << 7))) {
                        if (enemy.canSlide()) {
                           enemy.enterState(7);
                        } else {
                           enemy.enterState(73);
                        }
                        continue;
                     }
                     // A jumping target more than 3 away shoots at the player's y,z each time its
                     // shot cooldown runs out.
                     if (enemy.isJumping() && Math.abs(enemy.playerOffsetZ) > 3) {
                        if (enemy.shotCooldown <= 0) {
                           enemy.shoot(player.stage.selectedBone.worldMatrix.values
                                      [13],
                                      player.stage.selectedBone.worldMatrix.values
                                      [14]);
                           // After a shot the cooldown restarts from shotInterval; between shots
                           // it counts down by dt, and any frame in this range ends the target's
                           // turn.
                           enemy.shotCooldown = enemy.shotInterval * 1.f;
                        } else
                           enemy.shotCooldown -= dt;
                        continue;
                     }

                     // A target with traits bit 8 more than 2 away closes in: beyond 3.5 it
                     // requests 3 when the player is in 7 and it can slide, else 1 unless AI flags
                     // 1 and 2 are both set; between 2 and 3 it enters 2 unless both flags are set
                     // and it cannot slide. From 3 to 3.5 it does nothing.
                     if ((Math.abs(enemy.playerOffsetZ) > 2) &&
                         ((enemy.traits & 8) != 0)) {
                        if (Math.abs(enemy.playerOffsetZ) > 3.5) {
                           if ((player.actionState == 7) &&
                               enemy.canSlide())
                              enemy.requestState(3);
                           else {
                              if (!enemy.hasAiFlag( (1 << 2)) ||
                                  !enemy.hasAiFlag( (1 << 1))) {
                                 enemy.requestState(1);
                              }
                           }
                        } else if ((Math.abs(enemy.playerOffsetZ) > 2) && (Math.abs(enemy.playerOffsetZ) < 3)) {
                           if (!enemy.hasAiFlag( (1 << 2)) ||
                               !enemy.hasAiFlag( (1 << 1)) ||
                               enemy.canSlide()) {
                              enemy.enterState(2);
                           }
                        }
                     }
                  }
               } else {
                  // An enemy can be locked only while the player lacks flag bits 3, 16 and 6.
                  if (!player.hasFlag((1 << 3))&&
                      !player.hasFlag( (1 << 16)) && !player.hasFlag( (1 << 6)) ) {
                     // A lock needs AI flag 3, no block at dist 1.0, and a z gap of at most 4 on
                     // the ground or 6 while jumping; release uses 5 and 7, so a grounded target
                     // locked at 4 may drift to 5. The first qualifying enemy in list order wins,
                     // because later ones then take the other branch.
                     if ( !isTargetBlocked(player,enemy, 1.0f)&&
                        enemy.hasAiFlag( (1 << 3)) &&
                        ((Math.abs(enemy.playerOffsetZ) <= 4 &&
                      !enemy.isJumping()) ||
                       (Math.abs(enemy.playerOffsetZ) <= 6 && enemy.isJumping()))) {
                        lockedTarget.value = enemy;
                        gliding = true;
                        continue;
                     }
                     if (!(enemy.hasAiFlag( (1 << 3)))) {
                        // An enemy without AI flag 3 closer than 2 on z toggles its facing on
                        // every frame it stays that close.
                        if ((Math.abs(enemy.playerOffsetZ) < 2) &&
                            !player.hasFlag( (1 << 6))) {
                           enemy.toggleFacing();
                        } else if ((Math.abs(enemy.playerOffsetZ) < 1) &&
                                   player.hasFlag( (1 << 6))) {
                           enemy.toggleFacing();
                        }
                     }
                  }
               }
            }
         } else if (enemy == lockedTarget.value) {
            lockedTarget.value = null;
            gliding = false;
            continue;
         }
      }

      // The hit mesh's scene root must carry a GameObject as userData; the cast throws
      // ClassCastException for any other type.
      if ((player.sideSensor.hit != 0)&&(player.sideSensor.hitMesh.sceneRoot.userData!=null)) {
         GameObject wall = (GameObject)player.sideSensor.hitMesh.sceneRoot.userData;
         if (wall.hasState( (1 << 10))) {
            // wall.target remembers the mesh that last dealt damage, so a wall with state bit 10
            // hurts once until the contact mesh changes, while state bit 9 calls onKnockback on
            // every frame of contact.
            if (wall.target != player.sideSensor.hitMesh) {
               wall.target = player.sideSensor.hitMesh;
               attackListener.onAttack(wall, player, wall.attackPower);
            }
         } else
         if (wall.hasState( (1 << 9))) {
            knockbackListener.onKnockback(wall, player);
         }
      }

      // Floor categories 14, 17, 18 and 19 call onCombo on every frame the floor sensor touches
      // them, with the mesh's userData cast to GameObject.
      if ((player.floorSensor.hit != 0)) {
         if ((player.floorSensor.hitMesh.category == 14)||
             (player.floorSensor.hitMesh.category == 17)||
             (player.floorSensor.hitMesh.category == 18)||
             (player.floorSensor.hitMesh.category == 19)) {
            GameObject barrel = (GameObject)player.floorSensor.hitMesh.sceneRoot.userData;
            comboListener.onCombo(barrel,player);
         }
      }

      // When another enemy is more than 2 closer than the target, the lock is dropped. If
      // setGliding(false) returns false, the lock is kept, and the rest of the frame, including
      // the gliding reset, is skipped.
      if (lockedTarget.value != null && (nearestGap + 2) < Math.abs(((Character)lockedTarget.value).playerOffsetZ)) {
         gliding = false;
         if (!((Character)lockedTarget.value).setGliding(false)) {
            return;
         }
         lockedTarget.value = null;
      }

      // A boosted player is turned to match the sign of the target's playerOffsetZ: zero or more
      // faces right, negative faces left.
      if (lockedTarget.value != null) {
         Character target = ((Character)lockedTarget.value);
         if (player.isBoosted()) {
            if ((target.playerOffsetZ >= 0) && !player.isFacingRight()) {
               player.toggleFacing();
            } else if ((target.playerOffsetZ < 0) && player.isFacingRight()) {
               player.toggleFacing();
            }
         }
         target.setGliding(gliding);
         player.targetDistanceZ = Math.abs(player.stage.selectedBone.worldMatrix.values
                                        [14] -
                                        target.stage.selectedBone.worldMatrix.values
                                        [14]);
         player.targetDistanceY = Math.abs(player.stage.selectedBone.worldMatrix.values
                                       [13] -
                                       target.stage.selectedBone.worldMatrix.values
                                       [13]);

         // Swings are resolved only against a boosted target less than 0.5 apart in y.
         if (target.isBoosted() && (player.targetDistanceY < 0.5f)) {
            float dist = player.targetDistanceZ;
            // the player's current attack against the target
            switch (player.actionState) {
            // States 1, 4 and 73, and 87 to 89 while the target is attacking, let the target pick
            // a reaction by distance instead of resolving a swing.
            case 1:
               reactToDistance(target, dist);
               break;
            case 4:
               reactToDistance(target, dist);
               break;
            case 55:
               // Arguments after dist are reach, fail, save, willSave, resolverFail and
               // resolverSuccess: state 55 reaches 0.9, is blocked by an enemy in 89, hits it into
               // 74, can be answered by a slide (3), and reports 19 for a block and 18 for a
               // counter or hit.
               handlePlayerEncounter(player, target, dist, 0.9f, 89, 74, 3, 19, 18);
               break;
            case 56:
               handlePlayerEncounter(player, target, dist, 0.8f, 87, 75, 64, 19, 18);
               break;
            case 57:
               handlePlayerEncounter(player, target, dist, 1f, 88, 76, 0, 21, 20);
               break;
            case 58:
               handlePlayerEncounter(player, target, dist, 0.9f, 88, 77, 0, 21, 20);
               break;
            case 59:
               handlePlayerEncounter(player, target, dist, 1f, 87, 78, 64, 23, 22);
               break;
            case 60:
               handlePlayerEncounter(player, target, dist, 1.2f, 87, 79, 63, 23, 22);
               break;
            case 62:
               handlePlayerEncounter(player, target, dist, 1f, 89, 81, 0, 21, 18);
               break;
            case 63:
               handlePlayerEncounter(player, target, dist, 1f, 89, 82, 3, 21, 20);
               break;
            case 64:
               handlePlayerEncounter(player, target, dist, 1f, 89, 83, 0, 23, 20);
               break;
            case 65:
               handlePlayerEncounter(player, target, dist, 1f, 89, 84, 3, 23, 22);
               break;
            case 73:
               reactToDistance(target, dist);
               break;
            case 87:
               if (target.isAttacking()) {
                  reactToDistance(target, dist);
               }
               break;
            case 88:
               if (target.isAttacking()) {
                  reactToDistance(target, dist);
               }
               break;
            case 89:
               if (target.isAttacking()) {
                  reactToDistance(target, dist);
               }
               break;
            case 91:
               handlePlayerEncounter(player, target, dist, 0.7f, 88, 78, 0, 23, 22);
               break;
            case 92:
               handlePlayerEncounter(player, target, dist, 0.9f, 87, 77, 0, 23, 20);
               break;
            }

            float nearDist = player.targetDistanceZ;
            // the target's current attack against the player
            switch (target.actionState) {
            // For the target's swings reach is its reachDistance times a per-attack factor, e.g.
            // reachDistance 1.2 with 55 gives 1.08; against 55 a player in state 61 blocks from
            // that stance and reports 17 instead of 19.
            case 55:
               if (player.actionState == 61) {
                  resolvePairEncounter(player, target, nearDist,
                                       target.reachDistance * 0.9f, 61, 74, 17, 18);
               } else {
                  resolvePairEncounter(player, target, nearDist,
                                       target.reachDistance * 0.9f, 89, 74, 19, 18);
               }
               break;
            case 56:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 0.8f, 87, 75, 19, 18);
               break;
            case 57:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1f, 88, 76, 21, 20);
               break;
            case 58:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 0.9f, 88, 77, 21, 20);
               break;
            case 59:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1.0f, 87, 78, 23, 22);
               break;
            case 60:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1.2f, 87, 79, 23, 22);
               break;
            case 62:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1.0f, 89, 81, 19, 18);
               break;
            case 63:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1.0f, 89, 82, 21, 20);
               break;
            case 64:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1.0f, 89, 83, 23, 20);
               break;
            case 65:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1.0f, 89, 84, 23, 22);
               break;
            case 91:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 0.6f, 88, 78, 23, 22);
               break;
            case 92:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 0.7f, 87, 77, 23, 20);
               break;
            // 105, 106 and 112 are the entries reactToDistance keeps for sliding enemies; 106 and
            // 112 reach 1.5 × reachDistance and are blocked by a player in state 7.
            case 105:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1.1f, 88, 85, 23, 22);
               break;
            case 106:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1.5f, 7, 86, 23, 22);
               break;
            case 112:
               resolvePairEncounter(player, target, nearDist,
                                    target.reachDistance * 1.5f, 7, 85, 23, 22);
               break;
            }
         }
         player.setGliding(gliding);
      } else {
         // Without a target the combat clock restarts, so hitTimer values compare against a fresh
         // time base; pending reactions are moved onto it and keep their remaining time.
         for (int j = 0; j < enemies.count; j++)
            if (enemies.items[j].hitTimer != 0)
               enemies.items[j].hitTimer -= elapsedTime;
         elapsedTime = 0;
      }

      // Also reaches frames with no target, where the call inside the locked branch is skipped.
      if (!gliding)
         player.setGliding(false);
   }
}

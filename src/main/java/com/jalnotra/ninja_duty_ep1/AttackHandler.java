/*
 * Applies one hit from an attacker to a target. A target with state 16 is cast to Character and
 * loses health. On a kill, its state changes, the attacker gains score, a pickup spawns, a
 * level-up check runs and a stage may start. On a survived hit, the current enemy is tracked and a
 * voice plays. Any other target sends the damage to view.player instead, whose state then depends
 * on the attacker's tags. The status HUD is redrawn at the end on every path except the two early
 * returns.
 */
package com.jalnotra.ninja_duty_ep1;

final class AttackHandler implements AttackListener {
    /**
     * The view holds the player, the current enemy, the sound and vibration objects and the HUD
     * that this handler updates.
     */
    final NinjaGLView view;

    AttackHandler(NinjaGLView view) {
        this.view = view;
    }

    @Override
    public final void onAttack(GameObject attacker, GameObject target, float damage) {
        // Damage to a Character target drains its health. Every other target is treated as the
        // player and drains view.player instead.
        if (target.hasState(16)) {
            Character character = (Character) target;
            if (character.isAlive()) {
                // An attacker with state 1024 deals damage only while its progress is inside
                // [hitStart, hitEnd]. Outside that window the hit is dropped before any
                // health change, vibration or HUD update.
                if (attacker.hasState(1024) && (attacker.progress < attacker.hitStart || attacker.progress > attacker.hitEnd)) {
                    return;
                }

                // Health is not clamped. A character with 5 health taking 8 damage ends at -3,
                // which the check below counts as a kill.
                character.health = character.health - damage;
                if (view.vibrationEnabled) {
                    view.vibrator.vibrate(view.vibrateShort, -1);
                }

                if (character.health <= 0.0F) {
                    character.setGliding(false);
                    // Flag 1048576 only suppresses the switch to state 47; the rest of the kill
                    // handling still runs.
                    if (!character.hasFlag(1048576)) {
                        character.changeState(47);
                    }

                    view.soundPlayer.playSound(29);
                    ((NinjaPlayer) attacker).score = ((NinjaPlayer) attacker).score + character.score;
                    // Killing the tracked enemy clears its state 64, drops the reference and stops
                    // the player gliding.
                    if (character == view.enemy) {
                        character.clearState(64);
                        view.enemy = null;
                        view.player.setGliding(false);
                    }

                    // Both calls spawn at the bone's world translation, matrix elements 12 to 14.
                    // The last argument is false when the sensor on the side the character faces
                    // reports a hit, and true otherwise.
                    if (character.isFacingRight() && character.frontSensor.hit != 0 || !character.isFacingRight() && character.backSensor.hit != 0) {
                        view.spawnPickup(character.parent.label, -1, character.stage.selectedBone.worldMatrix.values[12], character.stage.selectedBone.worldMatrix.values[13], character.stage.selectedBone.worldMatrix.values[14], false);
                    } else {
                        view.spawnPickup(character.parent.label, -1, character.stage.selectedBone.worldMatrix.values[12], character.stage.selectedBone.worldMatrix.values[13], character.stage.selectedBone.worldMatrix.values[14], true);
                    }

                    view.checkLevelUp();
                    // A parent label holding "seq" names a stage to start. Integer.parseInt throws
                    // NumberFormatException if the extracted text is not an integer.
                    if (character.parent.label.contains("seq")) {
                        int sequence = Integer.parseInt(TagParser.getValue("seq", character.parent.label));
                        view.stageRunner.startStage(sequence);
                    }
                } else {
                    // The enemy is swapped when one is already set. When view.enemy is null, the
                    // hit character becomes the enemy.
                    if (view.enemy != null) {
                        if (character != view.enemy) {
                            view.enemy.setGliding(false);
                            view.enemy = character;
                        }
                    } else {
                        view.enemy = character;
                    }

                    // An enemy with flag 2048 pulls the far plane in to 20 and switches the camera
                    // to mode 1 for a duration of 2.0.
                    if (view.enemy != null && view.enemy.hasFlag(2048)) {
                        view.renderer.frustum.setFar(20.0F);
                        SceneRenderer renderer = view.renderer;
                        renderer.cameraMode = 1;
                        renderer.cameraDuration = 2.0F;
                    }

                    // view.enemy cannot be null here, because both branches above leave a
                    // character in it.
                    view.playVoice(view.enemy.lastPosition);
                }
            }
        } else if (view.player.isAlive()) {
            // The same inclusive hitStart to hitEnd window applies when the player is the target.
            if (attacker.hasState(1024) && (attacker.progress < attacker.hitStart || attacker.progress > attacker.hitEnd)) {
                return;
            }

            view.player.health = view.player.health - damage;
            if (view.vibrationEnabled) {
                view.vibrator.vibrate(view.vibrateShort, -1);
            }

            if (view.player.health <= 0.0F) {
                view.player.setGliding(false);
                // The state on death depends on the attacker. A Character attacker gives 47 unless
                // the player has flag 1048576, in which case the state is unchanged. A spike,
                // PSpike or fixed-arrow trap gives 18. A blade, up-arrow or breaknut trap gives
                // 20. An hblade trap or any other attacker gives 47 when facing right and 48
                // otherwise.
                if (attacker.hasState(16)) {
                    ((Character) attacker).setGliding(false);
                    if (!view.player.hasFlag(1048576)) {
                        view.player.changeState(47);
                    }
                } else if (!attacker.stage.hasTag("trap_spike") && !attacker.stage.hasTag("TrapPSpike") && !attacker.stage.hasTag("trap_fixedarrow")) {
                    if (!attacker.stage.hasTag("trap_blade") && !attacker.stage.hasTag("trap_uparrow")) {
                        if (attacker.stage.hasTag("trap_hblade")) {
                            if (view.player.isFacingRight()) {
                                view.player.changeState(47);
                            } else {
                                view.player.changeState(48);
                            }
                        } else if (attacker.stage.hasTag("Trap_breaknut")) {
                            view.player.changeState(20);
                        } else if (view.player.isFacingRight()) {
                            view.player.changeState(47);
                        } else {
                            view.player.changeState(48);
                        }
                    } else {
                        view.player.changeState(20);
                    }
                } else {
                    view.player.changeState(18);
                }

                view.playVoice(view.player.lastPosition);
            } else {
                // A surviving player still reacts to an hblade trap (47 or 48 by facing) and a
                // breaknut trap (20); any other attacker leaves its state unchanged.
                if (attacker.stage.hasTag("trap_hblade")) {
                    if (view.player.isFacingRight()) {
                        view.player.changeState(47);
                    } else {
                        view.player.changeState(48);
                    }
                } else if (attacker.stage.hasTag("Trap_breaknut")) {
                    view.player.changeState(20);
                }

                view.playVoice(view.player.lastPosition);
            }
        }

        // This also runs when the target was already dead and nothing changed.
        view.statusHud.renderFrame(view.paint);
    }
}

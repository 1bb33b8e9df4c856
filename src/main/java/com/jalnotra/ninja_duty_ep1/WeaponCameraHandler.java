/*
 * Reacts to a hit reported for a Camera and its Sensor probe by reading and changing the game
 * state held on the NinjaGLView. A Camera of kind 5 restarts the "Bomb" quad at the camera's
 * position. It then damages every living enemy in state 16 within 2 units of the probe, scaled by
 * distance. Any other kind is routed by the category of the mesh the probe hit: it hurts the
 * player (4), hurts the one character owning that mesh (8), or moves walls of a puzzle door (16).
 * Both routes can change view.enemy, award score, spawn pickups, start a stage sequence, play
 * sounds and vibrate, and most of them end by redrawing the status HUD.
 */
package com.jalnotra.ninja_duty_ep1;

/**
 * Keeps no state beyond the view, so every call reads and writes view fields such as enemy,
 * player, enemies and soundPlayer.
 */
final class WeaponCameraHandler implements CameraListener {
    final NinjaGLView view;

    WeaponCameraHandler(NinjaGLView view) {
        this.view = view;
    }

    /**
     * On any path other than kind 5, probe.hitMesh must be non-null, because its category is read
     * without a check.
     */
    @Override
    public final void onHit(Camera camera, Sensor probe) {
        if (camera.kind == 5) {
            TexturedQuad bomb = (TexturedQuad) view.emitters.findBone("Bomb");
            Matrix4 projectileTransform = camera.transform;
            Matrix4 local = bomb.localMatrix;
            float[] world = bomb.worldMatrix.values;
            // Entries whose index mod 4 is 0 or 1 are scaled by 1.5 and the rest are kept. The
            // code reads translation from values 12 to 14, so the layout is column-major, and this
            // stretches the x and y rows by 1.5. For example, an identity local matrix gives
            // world[0] = 1.5, world[5] = 1.5 and world[10] = 1.
            world[0] = local.values[0] * 1.5F;
            world[1] = local.values[1] * 1.5F;
            world[2] = local.values[2] * 1.0F;
            world[3] = local.values[3] * 1.0F;
            world[4] = local.values[4] * 1.5F;
            world[5] = local.values[5] * 1.5F;
            world[6] = local.values[6] * 1.0F;
            world[7] = local.values[7] * 1.0F;
            world[8] = local.values[8] * 1.5F;
            world[9] = local.values[9] * 1.5F;
            world[10] = local.values[10] * 1.0F;
            world[11] = local.values[11] * 1.0F;
            world[12] = local.values[12] * 1.5F;
            world[13] = local.values[13] * 1.5F;
            world[14] = local.values[14] * 1.0F;
            world[15] = local.values[15] * 1.0F;
            // The quad is placed from the camera's transform, not from the probe position used for
            // the damage test below.
            bomb.worldMatrix.copyTranslation(projectileTransform);
            // The same "Bomb" object serves every kind-5 hit. Its timing is set to a duration of
            // 1.0 starting from zero before reset(), so a new hit restarts it rather than adding a
            // second one.
            bomb.duration = 1.0F;
            bomb.elapsed = 0.0F;
            bomb.prevFrame = 0.0F;
            bomb.reset();

            // Each enemy is tested on its own, so unlike the category-8 path, one blast can hurt
            // and kill several characters.
            for (int i = 0; i < view.enemies.count; ++i) {
                Character character = view.enemies.items[i];
                if (character.hasState(16)) {
                    Matrix4 matrix = character.stage.selectedBone.worldMatrix;
                    Vec3 position = probe.position;
                    // This is the squared 3D distance from the blast probe to the character's
                    // selected bone.
                    float planar = (matrix.values[12] - position.x) * (matrix.values[12] - position.x) + (matrix.values[13] - position.y) * (matrix.values[13] - position.y);
                    float dz = matrix.values[14] - position.z;
                    // For example, a bone at (1, 1, 1) and a probe at the origin give planar 2
                    // plus dz squared 1, which is 3. That is under 4, so the character is in
                    // range.
                    float distanceSquared = (matrix.values[14] - position.z) * dz + planar;
                    // Same value as dz; only its sign is used, to pick the reaction state.
                    float offsetZ = character.stage.selectedBone.worldMatrix.values[14] - probe.position.z;
                    // The blast reaches only within a radius of 2 units, since the test compares
                    // against 4 squared. A distanceSquared of exactly 0 would divide by zero in
                    // the damage below and make it infinite.
                    if (distanceSquared < 4.0F) {
                        // Each living character in range becomes view.enemy in turn. After the
                        // loop the target is therefore the last living one in list order, unless a
                        // later kill cleared it.
                        if (character.health > 0.0F && (view.enemy != character || view.enemy == null)) {
                            view.enemy = character;
                        }

                        // Characters already at or below zero health take no damage or reaction
                        // here and give no second score.
                        if (character.health > 0.0F) {
                            // Damage falls off with the distance from the blast
                            character.health = (float) (character.health - camera.power * 30.0F * (1.0 / Math.sqrt(distanceSquared)));
                            // A character gets state 48 when the z offset from the blast has the same
                            // sign as its facing, and state 47 otherwise.
                            if (offsetZ > 0.0F && character.isFacingRight() || offsetZ < 0.0F && !character.isFacingRight()) {
                                character.changeState(48);
                            } else {
                                character.changeState(47);
                            }

                            // As on the melee path, a kill clears view.enemy.
                            if (character.health <= 0.0F) {
                                // This character was just made view.enemy above, so the test holds
                                // on this path. The kill clears state 64, the target and the
                                // player's gliding.
                                if (character == view.enemy) {
                                    character.clearState(64);
                                    view.enemy = null;
                                    view.player.setGliding(false);
                                }
                                view.soundPlayer.playSound(29);
                                // Score is added once, when health first drops to or below zero,
                                // because later blasts skip dead characters.
                                view.player.score = view.player.score + character.score;
                                // The last spawnPickup argument is false when the sensor on the
                                // character's facing side reports a hit, and true otherwise. The
                                // pickup appears at the selected bone's world translation.
                                if (character.isFacingRight() && character.frontSensor.hit != 0 || !character.isFacingRight() && character.backSensor.hit != 0) {
                                    view.spawnPickup(character.parent.label, -1, character.stage.selectedBone.worldMatrix.values[12], character.stage.selectedBone.worldMatrix.values[13], character.stage.selectedBone.worldMatrix.values[14], false);
                                } else {
                                    view.spawnPickup(character.parent.label, -1, character.stage.selectedBone.worldMatrix.values[12], character.stage.selectedBone.worldMatrix.values[13], character.stage.selectedBone.worldMatrix.values[14], true);
                                }

                                // Integer.parseInt throws NumberFormatException if the value read
                                // is not a decimal integer. That would end onHit before the
                                // feedback below runs.
                                if (character.parent.label.contains("seq")) {
                                    int sequence = Integer.parseInt(TagParser.getValue("seq", character.parent.label));
                                    view.stageRunner.startStage(sequence);
                                }
                            }
                        }
                    }
                }
            }

            // A repeat index of -1 plays the vibration pattern once.
            if (view.vibrationEnabled) {
                view.vibrator.vibrate(view.vibratePattern, -1);
            }

            // Feedback runs once per blast after the loop, even when no enemy was in range. The
            // sound is placed at the player's last position rather than at the probe.
            view.soundPlayer.playAt(34, view.player.lastPosition);
            view.statusHud.renderFrame(view.paint);
        } else {
            // Cases 8 and 16 leave by break block, so they skip the short vibration and sound 16
            // but still redraw the HUD. Case 4's damage path and the default case break only the
            // switch and get all three. The bounce paths return and skip the HUD redraw as well.
            block:
            {
                // The hit mesh's category selects the case: 4 hurts the player, 8 hurts a
                // character, 16 is a puzzle-door target.
                switch (probe.hitMesh.category) {
                    case 4:
                        // In action state 8 or 89 the player takes no damage; the camera is
                        // cleared and bounced back instead.
                        if (view.player.actionState != 8 && view.player.actionState != 89) {
                            // Damage is |speed| × power, so negative speeds hurt as much as
                            // positive ones.
                            view.player.health -= Math.abs(camera.speed) * camera.power;
                            // At or below zero the player gets state 47 with gliding off;
                            // otherwise state 19.
                            if (view.player.health <= 0.0F) {
                                view.player.setGliding(false);
                                view.player.changeState(47);
                            } else {
                                view.player.changeState(19);
                            }

                            if (view.vibrationEnabled) {
                                view.vibrator.vibrate(view.vibrateMedium, -1);
                            }

                            view.playVoice(view.player.lastPosition);
                            // This break leaves only the switch, so a damaging hit also gets the
                            // short vibration and sound 16 after the medium vibration.
                            break;
                        }

                        // The hit is cleared before bounceBack, then sound 15 plays at the probe
                        // and the method returns.
                        camera.clearHit();
                        camera.bounceBack();
                        if (view.vibrationEnabled) {
                            view.vibrator.vibrate(view.vibrateShort, -1);
                        }

                        view.soundPlayer.playAt(15, probe.position);
                        return;
                    case 8:
                        search:
                        for (int i = 0; i < view.enemies.count; ++i) {
                            Character character = view.enemies.items[i];
                            // Written as a negation, this also lets a NaN health through as alive.
                            if (!(character.health <= 0.0F)) {
                                Skeleton stage = character.stage;
                                Mesh hitMesh = probe.hitMesh;
                                // Is the hit mesh one of this character's bones?
                                boolean found = false;
                                for (int j = 0; j < stage.bones.count; ++j) {
                                    // Bones are compared by reference, not by name.
                                    if (stage.bones.items[j] == hitMesh) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (found) {
                                    // With no current target the character is taken. Otherwise
                                    // setGliding(false) runs on the old target, and the switch
                                    // happens only when that call returns true.
                                    if (view.enemy != character) {
                                        if (view.enemy == null) {
                                            view.enemy = character;
                                        } else if (view.enemy.setGliding(false)) {
                                            view.enemy = character;
                                        }
                                    }

                                    // When AI flag 8 is not set, the character turns around
                                    // and gains flag 8.
                                    if (!character.hasAiFlag(8)) {
                                        character.toggleFacing();
                                        character.addFlag(8);
                                    }

                                    // Characters in action state 8 or 89 are immune and bounce the
                                    // camera back.
                                    if (character.actionState != 8 && character.actionState != 89) {
                                        character.health -= Math.abs(camera.speed) * camera.power;
                                        if (character.health <= 0.0F) {
                                            if (view.player.isBoosted()) {
                                                view.player.setGliding(false);
                                            }

                                            character.enterState(47);
                                            character.clearState(64);
                                            view.soundPlayer.playSound(29);
                                            if (character == view.enemy) {
                                                view.enemy = null;
                                            }

                                            if (character.isFacingRight() && character.frontSensor.hit != 0 || !character.isFacingRight() && character.backSensor.hit != 0) {
                                                view.spawnPickup(character.parent.label, -1, character.stage.selectedBone.worldMatrix.values[12], character.stage.selectedBone.worldMatrix.values[13],
                                                        character.stage.selectedBone.worldMatrix.values[14], false);
                                            } else {
                                                view.spawnPickup(character.parent.label, -1, character.stage.selectedBone.worldMatrix.values[12], character.stage.selectedBone.worldMatrix.values[13],
                                                        character.stage.selectedBone.worldMatrix.values[14], true);
                                            }

                                            if (character.parent.label.contains("seq")) {
                                                int sequence = Integer.parseInt(TagParser.getValue("seq", character.parent.label));
                                                view.stageRunner.startStage(sequence);
                                            }
                                            // After a kill the loop ends at once, so the survivor
                                            // reaction below is skipped.
                                            break search;
                                        }

                                        // A survivor gets state 19 and a voice played at its own
                                        // last position.
                                        character.enterState(19);
                                        view.playVoice(character.lastPosition);
                                        break search;
                                    }

                                    // Unlike the player's bounce, this one does not vibrate.
                                    camera.clearHit();
                                    camera.bounceBack();
                                    view.soundPlayer.playAt(15, probe.position);
                                    return;
                                }
                            }
                        }
                        // Also reached when no living character owns the mesh; then only the HUD
                        // redraw follows.
                        break block;
                    case 16:
                        // Only meshes under this model count. userData must be a PathSprite, or
                        // the cast throws ClassCastException.
                        if (probe.hitMesh.sceneRoot.name.contains("models/puzzle_door.M3D")) {
                            PathSprite door = (PathSprite) probe.hitMesh.sceneRoot.userData;
                            if (probe.hitMesh.name.contains("Bersaglio_1")) {
                                // Each pathCache read unboxes an Integer, so a missing "Gate" or
                                // wall key throws NullPointerException. Gate 2 or 3 redirects this
                                // target to walls 3 and 2; otherwise it moves wall 1.
                                if ((Integer) door.pathCache.get("Gate") != 2 && (Integer) door.pathCache.get("Gate") != 3) {
                                    if ((Integer) door.pathCache.get("Parete_1") == 0) {
                                        // Each wall toggles its own way: from 0 it is set to 1 and
                                        // follows the 0 to 25 range, and from any other value it
                                        // is set to 0 and follows 25 to 50.
                                        door.pathCache.put("Parete_1", 1);
                                        door.startFollower(door.stage.findBone("Parete_1"), 0, 25);
                                    } else {
                                        door.pathCache.put("Parete_1", 0);
                                        door.startFollower(door.stage.findBone("Parete_1"), 25, 50);
                                    }
                                } else {
                                    if ((Integer) door.pathCache.get("Parete_3") == 0) {
                                        door.pathCache.put("Parete_3", 1);
                                        door.startFollower(door.stage.findBone("Parete_3"), 0, 25);
                                    } else {
                                        door.pathCache.put("Parete_3", 0);
                                        door.startFollower(door.stage.findBone("Parete_3"), 25, 50);
                                    }

                                    if ((Integer) door.pathCache.get("Parete_2") == 0) {
                                        door.pathCache.put("Parete_2", 1);
                                        door.startFollower(door.stage.findBone("Parete_2"), 0, 25);
                                    } else {
                                        door.pathCache.put("Parete_2", 0);
                                        door.startFollower(door.stage.findBone("Parete_2"), 25, 50);
                                    }
                                }
                            } else if (probe.hitMesh.name.contains("Bersaglio_2")) {
                                // For example, with Gate 1, Parete_1 at 0 and Parete_3 at 1, this
                                // target sets Parete_1 to 1 (range 0 to 25) and Parete_3 to 0
                                // (range 25 to 50).
                                if ((Integer) door.pathCache.get("Gate") == 1 || (Integer) door.pathCache.get("Gate") == 3) {
                                    if ((Integer) door.pathCache.get("Parete_1") == 0) {
                                        door.pathCache.put("Parete_1", 1);
                                        door.startFollower(door.stage.findBone("Parete_1"), 0, 25);
                                    } else {
                                        door.pathCache.put("Parete_1", 0);
                                        door.startFollower(door.stage.findBone("Parete_1"), 25, 50);
                                    }

                                    // This test is written against 1, not 0. It gives the same
                                    // toggle for 0 and 1, but any other stored value takes the 0
                                    // to 25 branch.
                                    if ((Integer) door.pathCache.get("Parete_3") == 1) {
                                        door.pathCache.put("Parete_3", 0);
                                        door.startFollower(door.stage.findBone("Parete_3"), 25, 50);
                                    } else {
                                        door.pathCache.put("Parete_3", 1);
                                        door.startFollower(door.stage.findBone("Parete_3"), 0, 25);
                                    }
                                } else if ((Integer) door.pathCache.get("Parete_2") == 0) {
                                    door.pathCache.put("Parete_2", 1);
                                    door.startFollower(door.stage.findBone("Parete_2"), 0, 25);
                                } else {
                                    door.pathCache.put("Parete_2", 0);
                                    door.startFollower(door.stage.findBone("Parete_2"), 25, 50);
                                }
                            } else if (probe.hitMesh.name.contains("Bersaglio_3")) {
                                // Gate 1 or 2 moves walls 1 and 2; any other Gate moves only wall
                                // 3.
                                if ((Integer) door.pathCache.get("Gate") == 1 || (Integer) door.pathCache.get("Gate") == 2) {
                                    if ((Integer) door.pathCache.get("Parete_1") == 0) {
                                        door.pathCache.put("Parete_1", 1);
                                        door.startFollower(door.stage.findBone("Parete_1"), 0, 25);
                                    } else {
                                        door.pathCache.put("Parete_1", 0);
                                        door.startFollower(door.stage.findBone("Parete_1"), 25, 50);
                                    }

                                    if ((Integer) door.pathCache.get("Parete_2") == 0) {
                                        door.pathCache.put("Parete_2", 1);
                                        door.startFollower(door.stage.findBone("Parete_2"), 0, 25);
                                    } else {
                                        door.pathCache.put("Parete_2", 0);
                                        door.startFollower(door.stage.findBone("Parete_2"), 25, 50);
                                    }
                                } else if ((Integer) door.pathCache.get("Parete_3") == 1) {
                                    door.pathCache.put("Parete_3", 0);
                                    door.startFollower(door.stage.findBone("Parete_3"), 25, 50);
                                } else {
                                    door.pathCache.put("Parete_3", 1);
                                    door.startFollower(door.stage.findBone("Parete_3"), 0, 25);
                                }
                            }
                        }
                        break block;
                    default:
                        break;
                }

                // Reached only by the default case and by case 4's damage path.
                if (view.vibrationEnabled) {
                    view.vibrator.vibrate(view.vibrateShort, -1);
                }

                view.soundPlayer.playAt(16, probe.position);
            }

            // Runs for every path of the else branch that does not return early.
            view.statusHud.renderFrame(view.paint);
        }
    }
}

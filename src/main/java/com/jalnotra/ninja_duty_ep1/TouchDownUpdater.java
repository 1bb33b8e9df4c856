package com.jalnotra.ninja_duty_ep1;

import android.content.SharedPreferences;
import android.graphics.Paint;

final class TouchDownUpdater implements Updatable {
	final NinjaGLView outer;
	private boolean resultShown = false;

	TouchDownUpdater(NinjaGLView outerClass) {
		outer = outerClass;
	}

	@Override
	public final synchronized void update() {
		// Clears the sweep trace first, so hits from the last frame never leak into this one.
		outer.collisionSweeper.trace.count = 0;
		outer.renderer.limitFrameRate();
		// The AI may swap the current enemy through the reference, so the result is read back
		// after the update.
		outer.holder.value = outer.enemy;
		CombatAi ai = outer.combatAi;
		SceneRenderer renderer = outer.renderer;
		ai.update(outer.renderer.deltaSeconds, outer.holder);
		outer.enemy = (Character) outer.holder.value;
		for (int i = 0; i < outer.enemies.count; i++) {
	        Character character = outer.enemies.items[i];
			// Only actors whose mesh carries flag 16 are stepped; the same filter is used for tick
			// below.
			if (character.body.hasFlag(16)) {
				character.update(outer.renderer.frameSpeed, outer.renderer.deltaSeconds);
			}
		}
		// The result screen is drawn once when update returns false and the player is in state 2.
		boolean gameOver = !outer.player.update(outer.dodging, outer.aiming, outer.renderer.frameSpeed, outer.renderer.deltaSeconds) && outer.player.hasState(2);
		if (gameOver && !resultShown) {
			outer.paint.setStyle(Paint.Style.FILL_AND_STROKE);
			outer.paint.setColor(-66048);
			outer.paint.setTextSize(80);
			outer.paint.setTextAlign(Paint.Align.CENTER);
			SharedPreferences preferences = outer.context.getSharedPreferences(outer.context.getPackageName(), 0);
			// A new record is saved only for a strictly higher score than the stored one, which
			// defaults to 0.
			if (preferences.getInt("GameScore", 0) < outer.player.score) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("GameScore", outer.player.score);
				// The time is stored only when it beats the stored time, which defaults to 18000,
				// and time remains.
				if (preferences.getFloat("Time", 18000) > outer.renderer.elapsedSeconds && outer.player.remainingTime > 0) {
					editor.putFloat("Time", outer.renderer.elapsedSeconds);
				}
				editor.apply();
				// The text is centred horizontally and drawn a quarter height above the centre;
				// for a height of 800 that is y = 400 - 200 = 200.
				outer.dialogueBox.drawText(outer.renderer.context.getString(R.string.new_record), outer.dialogueBox.width / 2, outer.dialogueBox.height / 2 - outer.dialogueBox.height / 4, outer.paint);
				outer.dialogueBox.addFlags(2);
			} else {
				outer.dialogueBox.drawText(outer.renderer.context.getString(R.string.game_over), outer.dialogueBox.width / 2, outer.dialogueBox.height / 2 - outer.dialogueBox.height / 4, outer.paint);
				outer.dialogueBox.addFlags(2);
			}
		}
		resultShown = gameOver;
		for (int i = 0; i < outer.trapList.count; i++) {
	        GameObject trap = outer.trapList.items[i];
			trap.advance(outer.renderer.frameSpeed, outer.renderer.deltaSeconds);
		}
		outer.renderer.selection.reset();
		// Casts a selection ray from the camera position toward the player's translation, used by
		// sweepWorld.
		outer.renderer.selection.kind = 12;
		outer.renderer.selection.start.set(outer.renderer.cameraX, outer.renderer.cameraY, outer.renderer.cameraZ);
		outer.player.stage.selectedBone.worldMatrix.getTranslation(outer.renderer.selection.target);
		outer.collisionSweeper.trace.add(outer.renderer.selection);
		outer.collisionSweeper.sweepWorld();
		outer.player.step(outer.renderer.deltaSeconds);
		for (int i = 0; i < outer.enemies.count; i++) {
	        Character character = outer.enemies.items[i];
			if (character.body.hasFlag(16)) {
				character.tick(outer.renderer.deltaSeconds);
			}
		}
		// A front-sensor hit on kind 13 narrows the frustum and starts a chase camera at the
		// contact point.
		if (outer.player.frontSensor.hit != 0 && outer.player.frontSensor.hitMesh.category == 13) {
			outer.renderer.frustum.setFar(20.0F);
	        GameObject actor = (GameObject) outer.player.frontSensor.hitMesh.sceneRoot.userData;
	        float contactX = outer.player.frontSensor.position.x;
	        float contactY = outer.player.frontSensor.position.y;
	        float contactZ = outer.player.frontSensor.position.z;
			// Retargets only on a new actor, so the same hit does not restart the chase every
			// frame.
			if (renderer.chasedActor != actor && actor != null) {
				renderer.cameraMode = 3;
				renderer.cameraDuration = 3;
				renderer.chaseX = contactX;
				renderer.chaseY = contactY;
				renderer.chaseZ = contactZ;
				renderer.chasedActor = actor;
			}
		}
		// Game camera runs only when updateCamera did not take control this frame.
		if (!outer.renderer.updateCamera(outer.enemy, outer.player)) {
			outer.renderer.frustum.setFar(1000.0F);
			// Default follow when not boosted and cooldown has expired; cooldown is 1.5 s after
			// each boosted frame.
			if (!outer.player.isBoosted() && outer.dodgeCooldown <= 0) {
				outer.renderer.cameraY = 2.0F;
				outer.renderer.cameraX = -10.0F;
				outer.renderer.cameraZ = outer.player.stage.selectedBone.worldMatrix.values[14] + 2.0F;
				outer.renderer.targetZ = outer.player.stage.selectedBone.worldMatrix.values[14] + 2.0F;
				outer.renderer.cameraX = outer.renderer.smoothFrameRate(outer.renderer.cameraX);
				outer.renderer.smoothFrameTime(outer.renderer.cameraZ);
				outer.renderer.updateCameraHeight(outer.player.stage.selectedBone.worldMatrix.values[13]);
			} else {
				if (!outer.player.isBoosted()) {
					outer.dodgeCooldown = outer.dodgeCooldown - outer.renderer.deltaSeconds;
				} else {
					outer.dodgeCooldown = 1.5F;
				}
				outer.renderer.cameraX = -7.0F;
				float zTarget;
				float yTarget;
				if (outer.enemy != null) {
					// Distance is measured in the Z/Y plane; the camera pulls back with it. At
					// dist 2, cameraX = -7.5; at 4.5 or more it is capped at -10.
					float dx = outer.player.stage.selectedBone.worldMatrix.values[14] - outer.enemy.stage.selectedBone.worldMatrix.values[14];
					float dy = outer.player.stage.selectedBone.worldMatrix.values[13] - outer.enemy.stage.selectedBone.worldMatrix.values[13];
					float dist = (float) Math.sqrt(dx * dx + dy * dy);
		            // The camera centres on the midpoint between player and enemy.
		            zTarget = (outer.player.stage.selectedBone.worldMatrix.values[14] + outer.enemy.stage.selectedBone.worldMatrix.values[14]) * 0.5F;
					outer.renderer.cameraX = -5.5F - dist;
					if (outer.renderer.cameraX < -10) {
						outer.renderer.cameraX = -10.0F;
					}
	                yTarget = (outer.player.stage.selectedBone.worldMatrix.values[13] + outer.enemy.stage.selectedBone.worldMatrix.values[13]) * 0.5F;
				} else {
		            zTarget = outer.player.stage.selectedBone.worldMatrix.values[14] + 2.0F;
	                yTarget = outer.player.stage.selectedBone.worldMatrix.values[13];
				}
				outer.renderer.cameraZ = outer.renderer.targetZ = outer.renderer.smoothFrameTime(zTarget);
				outer.renderer.cameraX = outer.renderer.smoothFrameRate(outer.renderer.cameraX);
				outer.renderer.updateCameraHeight(yTarget);
			}
		}
	}
}

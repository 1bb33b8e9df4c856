/*
 * Runs one game frame. It caps the frame rate and passes the current enemy to the combat AI
 * through view.holder, reading back whatever the AI leaves there. It then advances active enemies,
 * the player and the traps, and sweeps a sensor from the camera to the player. The order matters:
 * the sensor is queued on the freshly cleared trace before sweepWorld, and player.step and the
 * enemy ticks run only after that sweep. When the player's update fails in state 2, the frame also
 * stores a better score and writes the result text once, then places the camera.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.SharedPreferences;
import android.graphics.Paint;

final class TouchDownUpdater implements Updatable {
	final NinjaGLView view;
	/**
	 * True while a game-over result has already been drawn. It is cleared on the first frame that
	 * is not a game-over, so the text is written once per game-over.
	 */
	private boolean resultShown = false;

	TouchDownUpdater(NinjaGLView view) {
		this.view = view;
	}

	@Override
	public final synchronized void update() {
		// Empties the collision trace, so the only sensor swept this frame is the selection sensor
		// queued below.
		view.collisionSweeper.trace.count = 0;
		view.renderer.limitFrameRate();
		// The AI may leave a different character or null in the holder, and that value becomes
		// view.enemy.
		view.holder.value = view.enemy;
		CombatAi ai = view.combatAi;
		SceneRenderer renderer = view.renderer;
		ai.update(view.renderer.deltaSeconds, view.holder);
		view.enemy = (Character) view.holder.value;
		for (int i = 0; i < view.enemies.count; i++) {
	        Character character = view.enemies.items[i];
			// Only enemies whose body has flag 16 are updated here and ticked after the sweep.
			if (character.body.hasFlag(16)) {
				character.update(view.renderer.frameSpeed, view.renderer.deltaSeconds);
			}
		}
		// The result screen is drawn once when update returns false and the player is in state 2.
		boolean gameOver = !view.player.update(view.dodging, view.aiming, view.renderer.frameSpeed, view.renderer.deltaSeconds) && view.player.hasState(2);
		// Text is drawn only on the first game-over frame, because resultShown still holds the
		// previous frame's result.
		if (gameOver && !resultShown) {
			view.paint.setStyle(Paint.Style.FILL_AND_STROKE);
			view.paint.setColor(-66048);
			view.paint.setTextSize(80);
			view.paint.setTextAlign(Paint.Align.CENTER);
			// Best results persist in a preferences file named after the package, opened with mode
			// 0.
			SharedPreferences preferences = view.context.getSharedPreferences(view.context.getPackageName(), 0);
			// Only a strictly higher score is a new record. For example, stored 500 and score 700
			// saves 700, while a score equal to 500 falls through to the game-over text.
			if (preferences.getInt("GameScore", 0) < view.player.score) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("GameScore", view.player.score);
				// The time is written only together with a new score, only if it is below the
				// stored time (18000 when none is stored), and only if the player has time
				// remaining.
				if (preferences.getFloat("Time", 18000) > view.renderer.elapsedSeconds && view.player.remainingTime > 0) {
					editor.putFloat("Time", view.renderer.elapsedSeconds);
				}
				// apply writes the preferences in the background, so the frame does not wait on
				// storage.
				editor.apply();
				// Text is centred horizontally at a quarter of the box height; for example, height
				// 480 gives 240 - 120 = 120.
				view.dialogueBox.drawText(view.renderer.context.getString(R.string.new_record), view.dialogueBox.width / 2, view.dialogueBox.height / 2 - view.dialogueBox.height / 4, view.paint);
				view.dialogueBox.addFlags(2);
			} else {
				view.dialogueBox.drawText(view.renderer.context.getString(R.string.game_over), view.dialogueBox.width / 2, view.dialogueBox.height / 2 - view.dialogueBox.height / 4, view.paint);
				view.dialogueBox.addFlags(2);
			}
		}
		// Set after drawing, so the next frame compares against this frame's result.
		resultShown = gameOver;
		for (int i = 0; i < view.trapList.count; i++) {
	        GameObject trap = view.trapList.items[i];
			trap.advance(view.renderer.frameSpeed, view.renderer.deltaSeconds);
		}
		// reset clears kind and target but keeps start, so all three are set afterwards. The
		// sensor runs from the camera to the player's selected bone.
		view.renderer.selection.reset();
		view.renderer.selection.kind = 12;
		view.renderer.selection.start.set(view.renderer.cameraX, view.renderer.cameraY, view.renderer.cameraZ);
		view.player.stage.selectedBone.worldMatrix.getTranslation(view.renderer.selection.target);
		view.collisionSweeper.trace.add(view.renderer.selection);
		// The sweep comes after every motion update above and before player.step and the enemy
		// ticks below.
		view.collisionSweeper.sweepWorld();
		view.player.step(view.renderer.deltaSeconds);
		for (int i = 0; i < view.enemies.count; i++) {
	        Character character = view.enemies.items[i];
			if (character.body.hasFlag(16)) {
				character.tick(view.renderer.deltaSeconds);
			}
		}
		// A front-sensor hit on category 13 narrows the frustum and starts a chase camera at the
		// contact point.
		if (view.player.frontSensor.hit != 0 && view.player.frontSensor.hitMesh.category == 13) {
			view.renderer.frustum.setFar(20.0F);
	        GameObject actor = (GameObject) view.player.frontSensor.hitMesh.sceneRoot.userData;
	        float contactX = view.player.frontSensor.position.x;
	        float contactY = view.player.frontSensor.position.y;
	        float contactZ = view.player.frontSensor.position.z;
			// The chase starts only for a new, non-null actor, so a contact held across frames
			// does not reset cameraDuration to 3 on every frame.
			if (renderer.chasedActor != actor && actor != null) {
				renderer.cameraMode = 3;
				renderer.cameraDuration = 3;
				renderer.chaseX = contactX;
				renderer.chaseY = contactY;
				renderer.chaseZ = contactZ;
				renderer.chasedActor = actor;
			}
		}
		// When updateCamera returns false, this follow camera takes over and the far plane goes
		// back to 1000.
		if (!view.renderer.updateCamera(view.enemy, view.player)) {
			view.renderer.frustum.setFar(1000.0F);
			// The plain side view is used only when the player is not boosted and the cooldown has
			// run out.
			if (!view.player.isBoosted() && view.dodgeCooldown <= 0) {
				view.renderer.cameraY = 2.0F;
				view.renderer.cameraX = -10.0F;
				// values[14] and values[13] are read as the bone's world z and y; the camera and
				// its target sit 2 ahead of the bone in z.
				view.renderer.cameraZ = view.player.stage.selectedBone.worldMatrix.values[14] + 2.0F;
				view.renderer.targetZ = view.player.stage.selectedBone.worldMatrix.values[14] + 2.0F;
				view.renderer.cameraX = view.renderer.smoothFrameRate(view.renderer.cameraX);
				view.renderer.smoothFrameTime(view.renderer.cameraZ);
				view.renderer.updateCameraHeight(view.player.stage.selectedBone.worldMatrix.values[13]);
			} else {
				// The cooldown counts down by deltaSeconds once the boost ends and is held at 1.5
				// while boosted, so the framed view lingers until 1.5 has been counted away.
				if (!view.player.isBoosted()) {
					view.dodgeCooldown = view.dodgeCooldown - view.renderer.deltaSeconds;
				} else {
					view.dodgeCooldown = 1.5F;
				}
				view.renderer.cameraX = -7.0F;
				float zTarget;
				float yTarget;
				if (view.enemy != null) {
					float dx = view.player.stage.selectedBone.worldMatrix.values[14] - view.enemy.stage.selectedBone.worldMatrix.values[14];
					float dy = view.player.stage.selectedBone.worldMatrix.values[13] - view.enemy.stage.selectedBone.worldMatrix.values[13];
					float dist = (float) Math.sqrt(dx * dx + dy * dy);
		            zTarget = (view.player.stage.selectedBone.worldMatrix.values[14] + view.enemy.stage.selectedBone.worldMatrix.values[14]) * 0.5F;
					// The camera backs away by the y-z distance between player and enemy, capped
					// at -10. For example, dist 3 gives -8.5, and dist 6 gives -11.5, which is
					// clamped to -10.
					view.renderer.cameraX = -5.5F - dist;
					if (view.renderer.cameraX < -10) {
						view.renderer.cameraX = -10.0F;
					}
	                yTarget = (view.player.stage.selectedBone.worldMatrix.values[13] + view.enemy.stage.selectedBone.worldMatrix.values[13]) * 0.5F;
				} else {
		            zTarget = view.player.stage.selectedBone.worldMatrix.values[14] + 2.0F;
	                yTarget = view.player.stage.selectedBone.worldMatrix.values[13];
				}
				// cameraZ and targetZ both take the smoothed z, which is the midpoint of player
				// and enemy, or 2 ahead of a player with no enemy.
				view.renderer.cameraZ = view.renderer.targetZ = view.renderer.smoothFrameTime(zTarget);
				view.renderer.cameraX = view.renderer.smoothFrameRate(view.renderer.cameraX);
				view.renderer.updateCameraHeight(yTarget);
			}
		}
	}
}

/*
 * Runs one frame without the combat AI, result screen or chase camera. It caps the frame rate,
 * advances active enemies, the player and the traps, and sweeps a camera-to-player sensor. It then
 * steps the player, ticks the enemies and advances the stage runner, which sets the camera only
 * while it is active and unblocked.
 */
package com.jalnotra.ninja_duty_ep1;

final class TouchUpUpdater implements Updatable {
	final NinjaGLView view;

	TouchUpUpdater(NinjaGLView view) {
		this.view = view;
	}

	@Override
	public final void update() {
		view.collisionSweeper.trace.count = 0;
		view.renderer.limitFrameRate();
		for (int i = 0; i < view.enemies.count; i++) {
	        Character character = view.enemies.items[i];
			if (character.body.hasFlag(16)) {
				character.update(view.renderer.frameSpeed, view.renderer.deltaSeconds);
			}
		}
		// The player's update result is ignored here, so no game-over check is made.
		view.player.update(view.dodging, view.aiming, view.renderer.frameSpeed, view.renderer.deltaSeconds);
		for (int i = 0; i < view.trapList.count; i++) {
	        GameObject trap = view.trapList.items[i];
			trap.advance(view.renderer.frameSpeed, view.renderer.deltaSeconds);
		}
		// Same sensor set-up as TouchDownUpdater: reset comes first because it clears kind and
		// target, then kind 12 runs from the camera to the player's selected bone.
		view.renderer.selection.reset();
		view.renderer.selection.kind = 12;
		view.renderer.selection.start.set(view.renderer.cameraX, view.renderer.cameraY, view.renderer.cameraZ);
		view.player.stage.selectedBone.worldMatrix.getTranslation(view.renderer.selection.target);
		view.collisionSweeper.trace.add(view.renderer.selection);
		view.collisionSweeper.sweepWorld();
		view.player.step(view.renderer.deltaSeconds);
		for (int i = 0; i < view.enemies.count; i++) {
	        Character character = view.enemies.items[i];
			if (character.body.hasFlag(16)) {
				character.tick(view.renderer.deltaSeconds);
			}
		}
		StageRunner runner = view.stageRunner;
		runner.advance(view.renderer.deltaSeconds);
		// Only an active runner with an unblocked camera gets this side view: far plane 50,
		// following its renderer's playerObject 2 ahead in z. Otherwise the camera is left as it
		// was.
		if (!runner.cameraBlocked && runner.active) {
		    SceneRenderer scene = runner.renderer;
            scene.frustum.setFar(50.0F);
		    scene.cameraY = 2.0F;
		    scene.cameraX = -7.0F;
		    scene.cameraZ = scene.playerObject.worldMatrix.values[14] + 2.0F;
		    scene.targetZ = scene.playerObject.worldMatrix.values[14] + 2.0F;
            scene.cameraX = scene.smoothFrameRate(scene.cameraX);
            scene.smoothFrameTime(scene.cameraZ);
            scene.updateCameraHeight(scene.playerObject.worldMatrix.values[13]);
		}
	}
}

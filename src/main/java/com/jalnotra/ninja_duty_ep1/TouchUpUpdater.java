package com.jalnotra.ninja_duty_ep1;

final class TouchUpUpdater implements Updatable {
	final NinjaGLView outer;

	TouchUpUpdater(NinjaGLView outerClass) {
		outer = outerClass;
	}

	/**
	 * Same frame step as the play loop, without the AI, result screen and front-sensor camera.
	 */
	@Override
	public final void update() {
		// Clears the trace first so stale hits from the last frame are not swept again.
		outer.collisionSweeper.trace.count = 0;
		outer.renderer.limitFrameRate();
		for (int i = 0; i < outer.enemies.count; i++) {
	        Character character = outer.enemies.items[i];
			if (character.body.hasFlag(16)) {
				character.update(outer.renderer.frameSpeed, outer.renderer.deltaSeconds);
			}
		}
		// The onSwipe result is ignored here, so no game-over check runs in this mode.
		outer.player.update(outer.dodging, outer.aiming, outer.renderer.frameSpeed, outer.renderer.deltaSeconds);
		for (int i = 0; i < outer.trapList.count; i++) {
	        GameObject trap = outer.trapList.items[i];
			trap.advance(outer.renderer.frameSpeed, outer.renderer.deltaSeconds);
		}
		// A ray from the camera toward the player's translation is set up before sweepWorld.
		outer.renderer.selection.reset();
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
		StageRunner runner = outer.stageRunner;
		float delta = outer.renderer.deltaSeconds;
		// Advances the runner before reading its flags, so the camera uses this frame's state.
		runner.advance(delta);
		// Fixed follow camera with a 50 range, used only while the runner is active and does not
		// block the camera.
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

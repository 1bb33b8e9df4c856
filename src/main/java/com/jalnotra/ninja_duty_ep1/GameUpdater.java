/*
 * Builds the game's runtime setup when update runs. It creates the combat AI on first use, redraws
 * the HUD, uploads textures and updates the sprite and overlay skeletons. It then creates the
 * off-screen framebuffer and connects the collision sweeper, draw queue and player root to the
 * renderer. Finally it queues a save restore, shows the HUD and knobs, hands the renderer's
 * listener to playUpdater, marks the renderer ready and queues a HUD redraw.
 */
package com.jalnotra.ninja_duty_ep1;

import android.opengl.GLES20;

final class GameUpdater implements Updatable {
	final NinjaGLView view;

	GameUpdater(NinjaGLView view) {
		this.view = view;
	}

	@Override
	public final void update() {
	    // CombatAi is built only once; later calls keep the existing instance.
	    if (view.combatAi == null) {
		    view.combatAi = new CombatAi(view.statusHud, view.player, (TexturedQuad) view.emitters.findBone("PointEmitter"), view.enemies, view.actorCallback, view.attackListener, view.knockbackListener, view.comboListener);
		}
		view.hudModel.renderFrame(view.paint);
		SceneRenderer renderer = view.renderer;
		Mesh root = view.player.stage.selectedBone;
		CollisionSweeper sweeper = view.collisionSweeper;
		// Every texture, sprite and overlay entry must be prepared before the renderer is marked
		// ready below.
		for (int i = 0; i < renderer.textureList.size; i++) {
		    TextureData item = renderer.textureList.items[i];
		    Mesh.uploadTexture(item);
		}
		for (int i = 0; i < renderer.spriteList.count; i++) {
		    Skeleton item = renderer.spriteList.skeletons[i];
		    item.update();
		}
		for (int i = 0; i < renderer.overlayList.count; i++) {
		    Skeleton item = renderer.overlayList.skeletons[i];
		    item.update();
		}
		Matrix4.setDefaultProjection(renderer.shadowProjection);
		// Off-screen framebuffer (1024x1024) with a depth renderbuffer and a texture attachment
		GLES20.glGetIntegerv(36006, renderer.defaultFramebufferId, 0);
		int[] fboIds = renderer.shadowFboId;
		int[] textureIds = renderer.shadowTextureId;
		int[] renderBufferIds = renderer.renderBufferIds;
		GLES20.glGenFramebuffers(1, fboIds, 0);
		GLES20.glGenRenderbuffers(1, renderBufferIds, 0);
		GLES20.glBindRenderbuffer(36161, renderBufferIds[0]);
		GLES20.glRenderbufferStorage(36161, 33189, 1024, 1024);
		textureIds[0] = Mesh.createTexture();
		GLES20.glBindFramebuffer(36160, fboIds[0]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, 6408, 1024, 1024, 0, 6408, 5121, null);
		// This second glTexImage2D call respecifies level 0 of whichever texture is bound, so the
		// format given here is the one that remains.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, 6402, 1024, 1024, 0, 6402, 5125, null);
		GLES20.glFramebufferTexture2D(36160, 36096, GLES20.GL_TEXTURE_2D, textureIds[0], 0);
		GLES20.glCheckFramebufferStatus(36160);
		GLES20.glBindFramebuffer(36160, renderer.defaultFramebufferId[0]);
		renderer.pendingPass = sweeper;
		renderer.drawQueue = new DrawQueue(renderer.spriteList);
		renderer.playerObject = root;
		// Flag 2 is cleared on the load screen's first bone, while the HUD and knobs below receive
		// it.
		view.loadScreen.bones.items[0].removeFlags(2);
		// The pause save takes precedence, so the saved game is loaded only when there is no pause
		// save to restore.
		if (view.restorePauseSave) {
			view.queueEvent(view.loadPauseSaveTask);
		} else if (view.restoreSavedGame) {
			view.queueEvent(view.loadGameTask);
		}
		view.renderer.listener = view.playUpdater;
		view.statusHud.addFlags(2);
		// The four knob elements get flag 2 only when controlKnob is set.
		if (view.controlKnob) {
			view.leftKnob.addFlags(2);
			view.rightKnob.addFlags(2);
			view.leftKnobBack.addFlags(2);
			view.rightKnobBack.addFlags(2);
		}
		// ready is set only after every step above, and the HUD redraw is queued after it.
		view.renderer.ready = true;
		view.queueEvent(view.hudRedrawTask);
	}
}

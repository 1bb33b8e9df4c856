/*
 * Progress callback that cycles the first three textures of the loading-screen mesh's first bone,
 * so slots A, B, C become B, C, A, and then calls flushGl. It is synchronized, so two calls cannot
 * interleave their swaps.
 */
package com.jalnotra.ninja_duty_ep1;

final class ModelLoadListener implements ProgressListener {

   final NinjaGLView view;


   ModelLoadListener(NinjaGLView view) {
      this.view = view;
   }

   public final synchronized void onProgress() {
      // Rotate the first three textures of the loading screen mesh
      TextureData firstTexture = this.view.loadScreen.bones.items[0].textures[0];
      this.view.loadScreen.bones.items[0].textures[0] = this.view.loadScreen.bones.items[0].textures[1];
      this.view.loadScreen.bones.items[0].textures[1] = this.view.loadScreen.bones.items[0].textures[2];
      this.view.loadScreen.bones.items[0].textures[2] = firstTexture;
      this.view.renderer.flushGl();
   }
}

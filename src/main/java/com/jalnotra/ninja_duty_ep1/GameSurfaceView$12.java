package com.jalnotra.ninja_duty_ep1;

final class GameSurfaceView$12 implements ProgressListener {

   final GameSurfaceView this$0;


   GameSurfaceView$12(GameSurfaceView view) {
      this.this$0 = view;
   }

   /**
    * Synchronized so texture rotation and the GL flush do not interleave with another progress
    * call.
    */
   public final synchronized void onProgress() {
      // Rotate the first three textures of the loading screen mesh
      TextureData texData0 = this.this$0.loadScreen.meshList.items[0].textures[0];
      this.this$0.loadScreen.meshList.items[0].textures[0] = this.this$0.loadScreen.meshList.items[0].textures[1];
      this.this$0.loadScreen.meshList.items[0].textures[1] = this.this$0.loadScreen.meshList.items[0].textures[2];
      this.this$0.loadScreen.meshList.items[0].textures[2] = texData0;
      this.this$0.renderer.flushGl();
   }
}

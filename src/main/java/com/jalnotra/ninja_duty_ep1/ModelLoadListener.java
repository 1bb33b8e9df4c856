package com.jalnotra.ninja_duty_ep1;

final class ModelLoadListener implements ProgressListener {

   final NinjaGLView this$0;


   ModelLoadListener(NinjaGLView view) {
      this.this$0 = view;
   }

   /**
    * Synchronized so texture rotation and the GL flush do not interleave with another progress
    * call.
    */
   public final synchronized void onProgress() {
      // Rotate the first three textures of the loading screen mesh
      TextureData texData0 = this.this$0.loadScreen.bones.items[0].textures[0];
      this.this$0.loadScreen.bones.items[0].textures[0] = this.this$0.loadScreen.bones.items[0].textures[1];
      this.this$0.loadScreen.bones.items[0].textures[1] = this.this$0.loadScreen.bones.items[0].textures[2];
      this.this$0.loadScreen.bones.items[0].textures[2] = texData0;
      this.this$0.renderer.flushGl();
   }
}

package com.jalnotra.ninja_duty_ep1;

import android.graphics.Paint;

final class PausedUpdater implements Updatable {

   final NinjaGLView view;


   PausedUpdater(NinjaGLView view) {
      this.view = view;
   }

   /**
    * Applies the pause menu's paint to its own view.
    */
   public final void update() {
      InventoryHud inventoryHud = this.view.pauseMenu;
      CanvasTexture view = inventoryHud.view;
      Paint paint = inventoryHud.paint;
      view.renderFrame(paint);
   }
}

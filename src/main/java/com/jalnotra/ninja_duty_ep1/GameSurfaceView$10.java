package com.jalnotra.ninja_duty_ep1;

import android.graphics.Paint;

final class GameSurfaceView$10 implements Updatable {

   final GameSurfaceView this$0;


   GameSurfaceView$10(GameSurfaceView view) {
      this.this$0 = view;
   }

   /**
    * Applies the pause menu's paint to its own view.
    */
   public final void update() {
      InventoryHud inventoryHud = this.this$0.pauseMenu;
      TexturedQuad view = inventoryHud.view;
      Paint paint = inventoryHud.paint;
      view.setPaint(paint);
   }
}

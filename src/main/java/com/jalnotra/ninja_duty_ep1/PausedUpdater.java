/*
 * Updater that redraws the pause menu on each call through the menu's own view and paint.
 */
package com.jalnotra.ninja_duty_ep1;

final class PausedUpdater implements Updatable {

   final NinjaGLView view;


   PausedUpdater(NinjaGLView view) {
      this.view = view;
   }

   public final void update() {
      InventoryHud inventoryHud = this.view.pauseMenu;
      inventoryHud.view.renderFrame(inventoryHud.paint);
   }
}

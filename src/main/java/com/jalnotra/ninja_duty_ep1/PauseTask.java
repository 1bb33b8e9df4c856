/*
 * Runnable that loads the "SaveGame" slot into the view through SaveGame.loadGame.
 */
package com.jalnotra.ninja_duty_ep1;

final class PauseTask implements Runnable {

   final NinjaGLView view;


   PauseTask(NinjaGLView view) {
      this.view = view;
   }

   public final void run() {
      SaveGame.loadGame("SaveGame", this.view.self);
   }
}

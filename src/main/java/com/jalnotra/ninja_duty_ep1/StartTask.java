/*
 * Runnable that loads the "PauseSave" slot, the slot MainActivity writes when it pauses.
 */
package com.jalnotra.ninja_duty_ep1;

final class StartTask implements Runnable {

   final NinjaGLView view;


   StartTask(NinjaGLView view) {
      this.view = view;
   }

   public final void run() {
      SaveGame.loadGame("PauseSave", this.view.self);
   }
}

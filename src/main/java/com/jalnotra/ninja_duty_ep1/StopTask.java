/*
 * Runnable that loads the "Checkpoint" slot into the view through SaveGame.loadGame.
 */
package com.jalnotra.ninja_duty_ep1;

final class StopTask implements Runnable {

   final NinjaGLView view;


   StopTask(NinjaGLView view) {
      this.view = view;
   }

   public final void run() {
      SaveGame.loadGame("Checkpoint", this.view.self);
   }
}

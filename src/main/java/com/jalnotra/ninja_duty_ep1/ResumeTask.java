/*
 * Runnable that saves the view's game into the "SaveGame" slot with SaveGame.saveGame.
 */
package com.jalnotra.ninja_duty_ep1;

final class ResumeTask implements Runnable {

   final NinjaGLView view;


   ResumeTask(NinjaGLView view) {
      this.view = view;
   }

   public final void run() {
      SaveGame.saveGame("SaveGame", this.view.self);
   }
}

package com.jalnotra.ninja_duty_ep1;

final class SaveGameTask implements Runnable {

   final NinjaGLView view;


   SaveGameTask(NinjaGLView view) {
      this.view = view;
   }

   /**
    * Writes the current state to the "SaveGame" slot.
    */
   public final void run() {
      SaveGame.saveGame("SaveGame", this.view.self);
   }
}

package com.jalnotra.ninja_duty_ep1;

final class LoadGameTask implements Runnable {

   final NinjaGLView view;


   LoadGameTask(NinjaGLView view) {
      this.view = view;
   }

   /**
    * Loads the "SaveGame" slot into the view.
    */
   public final void run() {
      SaveGame.loadGame("SaveGame", this.view.self);
   }
}

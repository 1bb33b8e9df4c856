package com.jalnotra.ninja_duty_ep1;

final class PauseTask implements Runnable {

   final NinjaGLView this$0;


   PauseTask(NinjaGLView view) {
      this.this$0 = view;
   }

   /**
    * Loads the "SaveGame" slot into the view.
    */
   public final void run() {
      new SaveGame();
      SaveGame.loadGame("SaveGame", this.this$0.self);
   }
}

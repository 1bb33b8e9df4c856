package com.jalnotra.ninja_duty_ep1;

final class StartTask implements Runnable {

   final NinjaGLView this$0;


   StartTask(NinjaGLView view) {
      this.this$0 = view;
   }

   /**
    * Loads the "PauseSave" slot into the view.
    */
   public final void run() {
      new SaveGame();
      SaveGame.loadGame("PauseSave", this.this$0.self);
   }
}

package com.jalnotra.ninja_duty_ep1;

final class StopTask implements Runnable {

   final NinjaGLView this$0;


   StopTask(NinjaGLView view) {
      this.this$0 = view;
   }

   /**
    * Loads the "Checkpoint" slot into the view.
    */
   public final void run() {
      new SaveGame();
      SaveGame.loadGame("Checkpoint", this.this$0.self);
   }
}

package com.jalnotra.ninja_duty_ep1;

final class ResumeTask implements Runnable {

   final NinjaGLView this$0;


   ResumeTask(NinjaGLView view) {
      this.this$0 = view;
   }

   /**
    * Writes the current state to the "SaveGame" slot.
    */
   public final void run() {
      new SaveGame();
      SaveGame.saveGame("SaveGame", this.this$0.self);
   }
}

package com.jalnotra.ninja_duty_ep1;

final class ResetTask implements Runnable {

   final NinjaGLView this$0;


   ResetTask(NinjaGLView view) {
      this.this$0 = view;
   }

   /**
    * Builds the level when run, for example from a queued event.
    */
   public final void run() {
      this.this$0.loadLevel();
   }
}

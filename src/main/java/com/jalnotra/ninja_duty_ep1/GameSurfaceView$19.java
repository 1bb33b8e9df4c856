package com.jalnotra.ninja_duty_ep1;

final class GameSurfaceView$19 implements Runnable {

   final GameSurfaceView this$0;


   GameSurfaceView$19(GameSurfaceView view) {
      this.this$0 = view;
   }

   /**
    * Builds the level when run, for example from a queued event.
    */
   public final void run() {
      this.this$0.buildLevel();
   }
}

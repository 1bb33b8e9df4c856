package com.jalnotra.ninja_duty_ep1;

final class GameSurfaceView$16 implements Runnable {

   final GameSurfaceView this$0;


   GameSurfaceView$16(GameSurfaceView view) {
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

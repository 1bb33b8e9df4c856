package com.jalnotra.ninja_duty_ep1;

final class GameSurfaceView$15 implements Runnable {

   final GameSurfaceView this$0;


   GameSurfaceView$15(GameSurfaceView view) {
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

package com.jalnotra.ninja_duty_ep1;

final class GameSurfaceView$17 implements Runnable {

   final GameSurfaceView this$0;


   GameSurfaceView$17(GameSurfaceView view) {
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

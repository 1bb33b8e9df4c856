package com.jalnotra.ninja_duty_ep1;

final class GameSurfaceView$18 implements Runnable {

   final GameSurfaceView this$0;


   GameSurfaceView$18(GameSurfaceView view) {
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

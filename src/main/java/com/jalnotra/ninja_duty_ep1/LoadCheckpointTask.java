package com.jalnotra.ninja_duty_ep1;

final class LoadCheckpointTask implements Runnable {

   final NinjaGLView view;


   LoadCheckpointTask(NinjaGLView view) {
      this.view = view;
   }

   /**
    * Loads the "Checkpoint" slot into the view.
    */
   public final void run() {
      SaveGame.loadGame("Checkpoint", this.view.self);
   }
}

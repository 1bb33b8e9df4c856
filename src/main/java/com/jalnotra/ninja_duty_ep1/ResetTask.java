/*
 * Runnable that calls the view's loadLevel each time it runs.
 */
package com.jalnotra.ninja_duty_ep1;

final class ResetTask implements Runnable {

   final NinjaGLView view;


   ResetTask(NinjaGLView view) {
      this.view = view;
   }

   public final void run() {
      this.view.loadLevel();
   }
}

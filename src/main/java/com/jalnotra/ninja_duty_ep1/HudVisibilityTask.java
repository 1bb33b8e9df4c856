/*
 * Runnable that draws one status HUD frame with the view's shared paint, then clears the
 * SceneRenderer buffers.
 */
package com.jalnotra.ninja_duty_ep1;

final class HudVisibilityTask implements Runnable {
    final NinjaGLView view;

    HudVisibilityTask(NinjaGLView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.statusHud.renderFrame(view.paint);
        SceneRenderer.clearBuffers();
    }
}

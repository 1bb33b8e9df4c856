package com.jalnotra.ninja_duty_ep1;

final class HudRedrawTask implements Runnable {
    final NinjaGLView view;

    HudRedrawTask(NinjaGLView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.statusHud.renderFrame(view.paint);
        SceneRenderer.clearBuffers();
    }
}

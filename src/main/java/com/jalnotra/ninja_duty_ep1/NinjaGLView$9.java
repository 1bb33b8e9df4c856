package com.jalnotra.ninja_duty_ep1;

final class NinjaGLView$9 implements Runnable {
    final NinjaGLView view;

    NinjaGLView$9(NinjaGLView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.statusHud.update(view.textPaint);
        SceneRenderer renderer = view.renderer;
        // clear() is static, so the local renderer is never used.
        SceneRenderer.clear();
    }
}

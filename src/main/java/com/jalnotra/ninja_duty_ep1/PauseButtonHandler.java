/*
 * Handles pause menu buttons. Ids 1, 2 and 3 first resume the view and then queue its
 * checkpoint-load, save or load task with queueEvent. Id 4 only resumes, and any other id does
 * nothing.
 */
package com.jalnotra.ninja_duty_ep1;

final class PauseButtonHandler implements ButtonListener {
    final NinjaGLView view;

    PauseButtonHandler(NinjaGLView view) {
        this.view = view;
    }

    @Override
    public final void onClick(HudButton button) {
        switch (button.id) {
            case 1:
                view.resume();
                view.queueEvent(view.loadCheckpointTask);
                break;
            case 2:
                view.resume();
                view.queueEvent(view.saveGameTask);
                break;
            case 3:
                view.resume();
                view.queueEvent(view.loadGameTask);
                break;
            case 4:
                view.resume();
        }
    }
}

package com.jalnotra.ninja_duty_ep1;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: shows the game view, keeps the game in the "PauseSave" slot while paused, and
 * loads that slot again when it is re-created.
 */
public class MainActivity extends Activity {
    NinjaGLView view = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new NinjaGLView(this);
        // read once the level is loaded: queues the loader of "PauseSave"
        view.restorePauseSave = savedInstanceState != null;
        setContentView(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves only when the renderer is ready and stageRunner is inactive; the save is queued on
        // the view before pause is called.
        if (view.renderer.ready && !view.stageRunner.active) {
            view.queueEvent(new Runnable() {
                public void run() {
                    SaveGame.saveGame("PauseSave", view);
                }
            });
            view.pause();
        }
        // Reached every time, whether or not a save was queued.
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
    }
}

/*
 * Runs as a Robolectric test but acts as an interactive driver. It optionally writes the options
 * file, builds a Play, then maps the first word of each input line to a touch, a frame step,
 * pause, resume, recreate or a screenshot, printing game.status() after each. Blank lines and
 * lines starting with # are skipped. Unknown words print "? " with the line and no status.
 */
package com.jalnotra.ninja_duty_ep1;

import android.os.Bundle;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A play session: Robolectric hosts MainActivity, Play does the GL thread's part (surface,
 * frames), and this reads one command a line from standard input, printing a status line after
 * each. Run with `mvn -q test-compile exec:java`; -Doptions="Key=value,..." writes D3GNinjaOption
 * first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSession {

    @Test
    public void play() throws Exception {
        // The property is comma separated; each comma becomes a newline so every Key=value sits on
        // its own line of the file. The file is written with mode 0 before Play is built.
        String options = System.getProperty("options");
        if (options != null) {
            try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("D3GNinjaOption", 0)) {
                out.write(options.replace(',', '\n').getBytes("UTF-8"));
            }
        }
        Play game = new Play(null);
        System.out.println("start: " + game.status());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            // Splits on runs of whitespace; an empty line gives a single empty word, which is
            // skipped.
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            switch (w[0]) {
                case "down": case "move": case "up":
                    // The pointer id defaults to 0 when the fourth word is left out; missing
                    // coordinates throw and end the session.
                    game.touch(w[0], Float.parseFloat(w[1]), Float.parseFloat(w[2]),
                            w.length > 3 ? Integer.parseInt(w[3]) : 0);
                    break;
                case "frames":
                    game.frames(Integer.parseInt(w[1]));
                    break;
                case "pause":
                    game.controller.pause();
                    break;
                case "resume":
                    game.controller.resume();
                    break;
                case "recreate":
                    // recreate returns a new Play, which serves all later commands.
                    game = game.recreate();
                    break;
                case "shot":
                    game.shot(new File(w[1]));
                    break;
                default:
                    System.out.println("? " + line);
                    continue;
            }
            System.out.println(w[0] + ": " + game.status());
        }
        System.out.flush();
        // System.exit stops the JVM once output is flushed, so the test runner's own teardown does
        // not run.
        System.exit(0);
    }
}

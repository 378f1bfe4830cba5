/*
 * Keeps one MainActivity running for an operator. Its extras come from system properties, a reader
 * thread queues standard-input lines and adds "quit" at end of input, and the main loop polls that
 * queue every 50 ms. Each round clicks the named button if it is shown, advances the main looper
 * by the real time elapsed, then prints the lines, status changes and broadcasts that are new
 * since the last round. Quitting destroys the Activity, which closes its ports.
 */
package com.syrafen.coldchainpad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the pad: MainActivity with its settings from -Dpad.delegate, -Dpad.port0 … -Dpad.port3,
 * -Dpad.server, -Dpad.params, -Dpad.uart and -Dpad.checkPoint; the operator's "start N",
 * "continue N" and "quit" come from standard input. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class PadRun {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (String name : new String[]{"delegate", "port0", "port1", "port2", "port3", "server", "params", "uart", "checkPoint"}) {
            // A property that is not set puts a null extra, which getStringExtra reads as absent,
            // so the default delegate is used and the slot stays closed.
            intent.putExtra(name, System.getProperty("pad." + name));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity pad = controller.get();
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Added at end of input or after a read error, so the loop always ends.
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        int[] shownLines = new int[4];
        String[] shownStatus = new String[4];
        int shownBroadcasts = 0;
        long last = System.nanoTime();
        // Starts with an empty command for one idle round; poll gives null after 50 ms without
        // input.
        for (String command = ""; !"quit".equals(command); command = input.poll(50, TimeUnit.MILLISECONDS)) {
            String[] words = command == null ? new String[0] : command.trim().split("\\s+");
            if (words.length == 2 && words[1].matches("[0-3]") && (words[0].equals("start") || words[0].equals("continue"))) {
                Button button = (words[0].equals("start") ? pad.startButtons : pad.continueButtons)[Integer.parseInt(words[1])];
                // Checks isShown instead of doing a checked click, so a hidden button prints a
                // message rather than failing the run.
                if (button.isShown()) button.performClick();
                else System.out.println(command + ": not shown");
            } else if (words.length > 0 && !words[0].isEmpty()) {
                System.out.println("start N, continue N or quit");
            }
            long now = System.nanoTime();
            // Idling by the real elapsed time keeps looper time in step with the clock, so delayed
            // main-thread work fires when due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            for (int i = 0; i < 4; i++) {
                // shownLines[i] counts the lines already printed, so only new ones are printed.
                for (; shownLines[i] < pad.lines[i].getChildCount(); shownLines[i]++) {
                    System.out.println("slot " + i + ": " + ((TextView) pad.lines[i].getChildAt(shownLines[i])).getText());
                }
                String status = pad.status[i].getText() + (pad.startButtons[i].isShown() ? " [start]" : "")
                        + (pad.continueButtons[i].isShown() ? " [continue]" : "");
                // Printed only when the text or a button's visibility changes.
                if (!status.equals(shownStatus[i])) System.out.println(shownStatus[i] = status);
            }
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (; shownBroadcasts < broadcasts.size(); shownBroadcasts++) {
                Intent broadcast = broadcasts.get(shownBroadcasts);
                System.out.println("broadcast " + broadcast.getAction() + " imei=" + broadcast.getStringExtra("imei"));
            }
        }
        controller.destroy();
    }
}

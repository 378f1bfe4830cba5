/*
 * Drives MainActivity end to end. Each test opens socat pty pairs whose far end a DtuDevice
 * serves, points the pad at a loopback HttpServer from ResultServer, clicks the slot buttons and
 * checks the lines and status each slot shows. Serial and HTTP work runs on real threads while the
 * main looper is advanced by hand, so waitFor alternates real sleeps with looper idling until a
 * condition holds. Every socat process and every launched pad goes into a list and is torn down
 * after each test.
 */
package com.syrafen.coldchainpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.DtuDevice;
import standin.ResultServer;

/** Each job through MainActivity, with the device stand-in on a socat pty and the result server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static HttpServer resultServer;
    private static String server;
    private final List<Process> socats = new ArrayList<>();
    private final List<ActivityController<MainActivity>> pads = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes any free port. The URL is built from the port actually bound, and every
        // test shares this server.
        resultServer = ResultServer.start(0);
        server = "http://127.0.0.1:" + resultServer.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        resultServer.stop(0);
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> pad : pads) {
            // Skips pads that a test has already destroyed itself.
            if (!pad.get().isDestroyed()) pad.destroy();
        }
        socats.forEach(Process::destroy);
    }

    private static DtuDevice device(String version, int keys, String fixedCheckPoints) {
        // Only the version, the key count and the last argument vary; the fixed values are what
        // the assertions look for, as in IMEI:861234 and BT:AA:BB:CC:DD:EE:FF.
        return new DtuDevice("861234", version, "AA:BB:CC:DD:EE:FF", keys, fixedCheckPoints);
    }

    /** The pad end of a new pty pair; the device, if any, serves the other end. */
    private String pty(DtuDevice device) throws Exception {
        Path dir = Files.createTempDirectory("pad");
        Path pad = dir.resolve("ttyS"), dtu = dir.resolve("dtu");
        socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pad, "pty,raw,echo=0,link=" + dtu).start());
        while (!Files.exists(pad) || !Files.exists(dtu)) Thread.sleep(20);
        // With no device the far end is never read or answered, and the no-reply tests rely on
        // that.
        if (device != null) {
            Thread thread = new Thread(() -> {
                try {
                    device.serve(dtu.toString());
                } catch (Exception ignored) {
                    // The pty closed at the end of the test.
                }
            });
            // Daemon, so a serve loop still blocked on its pty cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
        return pad.toString();
    }

    private MainActivity launch(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Extras come as name, value pairs, so their count must be even.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() runs onCreate, so the ports are open and the delegate initialised when this
        // returns. pads keeps launch order, which pads.get(n) relies on.
        pads.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        return pads.get(pads.size() - 1).get();
    }

    /** Runs the main looper in step with real time until the condition holds. */
    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round sleeps 50 ms of real time for the I/O threads, then runs 50 ms of
            // main-looper time for the work they posted.
            run(50);
        }
    }

    private static void run(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(Button button) {
        // Fails the test if the button is hidden or disabled, instead of clicking it.
        assertTrue(shadowOf(button).checkedPerformClick());
    }

    private static String screen(MainActivity pad, int slot) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < pad.lines[slot].getChildCount(); i++) {
            // Each line ends in '\n', so endsWith checks the slot's last line.
            text.append(((TextView) pad.lines[slot].getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    private static BooleanSupplier ended(MainActivity pad, int slot) {
        // This is a full-string match, hence the leading .*; only the end callback writes passed
        // or failed.
        return () -> pad.status[slot].getText().toString().matches(".*(passed|failed)");
    }

    private MainActivity activeRun(DtuDevice device) throws Exception {
        // Uses slot 3 only, on the default delegate, with expected checkpoints T1 and T2 and a
        // uart setting. Clicking at once requires start to be shown as soon as setup returns.
        MainActivity pad = launch("port3", pty(device), "server", server, "checkPoint", "[\"T1\",\"T2\"]",
                "uart", "{\"baudRate\":\"9600\"}", "params", "{\"Gsm_Imei\":\"IMEI\",\"LINE\":\"L1\"}");
        click(pad.startButtons[3]);
        return pad;
    }

    @Test
    public void activeRunUploadsAfterContinueAtMonitor() throws Exception {
        MainActivity pad = activeRun(device("V1.0", 0, null));
        waitFor(() -> pad.continueButtons[3].isShown(), 10);
        assertTrue(screen(pad, 3).contains("指令信息:{\"baudRate\":\"9600\"}"));
        click(pad.continueButtons[3]);
        waitFor(ended(pad, 3), 10);
        assertEquals("slot 3: passed", pad.status[3].getText().toString());
        String screen = screen(pad, 3);
        // The screen text is the assertion message, so a failure shows every line.
        assertTrue(screen, screen.contains("cfset检测点列表一致:[\"T1\",\"T2\"]") && screen.contains("IMEI:861234"));
        assertTrue(screen.contains("Mcu_Ver:V1.0") && screen.contains("T1:2.0") && screen.endsWith("上报成功\n"));
        assertTrue(pad.startButtons[3].isShown());
    }

    @Test
    public void expectedCheckPointsThatTheDeviceLacksFailAtCfset() throws Exception {
        // The device reports T1,T3 against the expected T1,T2, so the run fails at cfset and never
        // sends monitor.
        MainActivity pad = activeRun(device("V1.0", 0, "T1,T3"));
        waitFor(ended(pad, 3), 10);
        assertEquals("slot 3: failed", pad.status[3].getText().toString());
        assertTrue(screen(pad, 3).contains("cfset检测点列表存在错误,返回:[\"T1\",\"T3\"]\n"));
        assertFalse(screen(pad, 3).contains("发送指令:monitor"));
    }

    @Test
    public void passiveRoundChecksKeysPrintsAndUploads() throws Exception {
        // Runs the old delegate on slot 1 only; slot 0 has no port, so its start button stays
        // hidden.
        MainActivity pad = launch("delegate", "SerialDexDelegateImplOld", "port1", pty(device("V1.0", 4, null)),
                "server", server, "params", "{\"Bluetooth_Mac\":\"BT\"}");
        assertFalse(pad.startButtons[0].isShown());
        click(pad.startButtons[1]);
        waitFor(ended(pad, 1), 10);
        assertEquals("slot 1: passed", pad.status[1].getText().toString());
        String screen = screen(pad, 1);
        assertTrue(screen, screen.contains("按键校验通过") && screen.contains("BT:AA:BB:CC:DD:EE:FF") && screen.endsWith("上报成功\n"));
        // The first broadcast is the print request, and its imei extra carries the device's
        // address, not 861234.
        Intent print = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.syrafen.coldchain.selfdevelopedtc.print", print.getAction());
        assertEquals("AA:BB:CC:DD:EE:FF", print.getStringExtra("imei"));
    }

    @Test
    public void closingStopsTheRunAndReopeningOffersStart() throws Exception {
        String port = pty(device("V1.0", 0, null));
        MainActivity pad = launch("port3", port, "server", server);
        click(pad.startButtons[3]);
        waitFor(() -> pad.continueButtons[3].isShown(), 10);
        // Destroying pad 0 closes its ports through onDestroy.
        pads.get(0).destroy();
        String atClose = screen(pad, 3);
        // A worker still parked at monitor would go on.
        pad.continueButtons[3].performClick();
        run(2000);
        assertEquals(atClose, screen(pad, 3));
        assertEquals("slot 3: testing", pad.status[3].getText().toString());

        // Closed while waiting for a reply: no command is sent after it.
        MainActivity waiting = launch("port3", pty(null), "server", server);
        click(waiting.startButtons[3]);
        waitFor(() -> screen(waiting, 3).contains("发送指令:syn"), 10);
        pads.get(1).destroy();
        String atWait = screen(waiting, 3);
        run(1000);
        assertEquals(atWait, screen(waiting, 3));

        String keysPort = pty(device("V1.0", 4, null));
        MainActivity round = launch("delegate", "SerialDexDelegateImplOld", "port0", keysPort, "server", server);
        click(round.startButtons[0]);
        waitFor(() -> screen(round, 0).contains("请依次按下按键"), 10);
        pads.get(2).destroy();
        run(2000);
        // Runs 30 s of looper time, past the key wait, and no key-check line appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(screen(round, 0).contains("按键校验"));

        // Uses the same pty as the first run: after close the port opens again, and a full run
        // reaches continue.
        MainActivity reopened = launch("port3", port, "server", server);
        assertTrue(reopened.startButtons[3].isShown());
        click(reopened.startButtons[3]);
        waitFor(() -> reopened.continueButtons[3].isShown(), 10);
    }

    @Test
    public void errorPaths() throws Exception {
        // Retries used up with no device on the port.
        MainActivity silent = activeRun(null);
        waitFor(ended(silent, 3), 15);
        assertEquals("slot 3: failed", silent.status[3].getText().toString());
        assertTrue(screen(silent, 3).endsWith("重试多次均失败,请检查装置和连线\n"));

        // NC and a Socket still connecting are resent until the device answers.
        MainActivity resent = activeRun(new DtuDevice("861234", "V1.0", "AA:BB:CC:DD:EE:FF", 0, null) {
            private final Set<String> faulted = new HashSet<>();

            @Override
            protected void answer(String cmd, JsonElement params) throws Exception {
                // faulted.add returns true only the first time, so the first syn gets NC and the
                // first info gets a connecting Socket; each resend gets the normal answer.
                if (cmd.equals("syn") && faulted.add(cmd)) send("syn", "NC");
                else if (cmd.equals("info") && faulted.add(cmd)) send("info", Collections.singletonMap("Socket", "connecting"));
                else super.answer(cmd, params);
            }
        });
        waitFor(() -> resent.continueButtons[3].isShown(), 10);
        click(resent.continueButtons[3]);
        waitFor(ended(resent, 3), 10);
        assertEquals("slot 3: passed", resent.status[3].getText().toString());
        assertTrue(screen(resent, 3).contains("设备未连接,尝试重新发送指令\n发送指令:syn\n串口通信正常"));
        assertTrue(screen(resent, 3).contains("Socket正在连接中,尝试重新发送指令\n发送指令:info\n"));

        // Fewer keys pressed than KEY_COUNT: the check fails after about 30 s and start is offered again.
        MainActivity keys = launch("delegate", "SerialDexDelegateImplOld", "port2", pty(device("V1.0", 2, null)),
                "server", server, "params", "{\"KEY_COUNT\":\"3\"}");
        click(keys.startButtons[2]);
        waitFor(() -> screen(keys, 2).contains("请依次按下按键"), 10);
        // A second of real time passes with no result, because the failure waits on looper time.
        run(1000);
        assertFalse(screen(keys, 2).contains("按键校验"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(screen(keys, 2).endsWith("按键校验失败\n"));
        assertEquals("slot 2: failed", keys.status[2].getText().toString());
        assertTrue(keys.startButtons[2].isShown());

        // An upload without VERSION is refused, and the failed check is named.
        MainActivity refused = launch("delegate", "SerialDexDelegateImplOld", "port0", pty(device("", 0, null)),
                "server", server, "params", "{\"KEY_COUNT\":\"0\"}");
        click(refused.startButtons[0]);
        waitFor(ended(refused, 0), 10);
        assertEquals("slot 0: failed", refused.status[0].getText().toString());
        assertTrue(screen(refused, 0).endsWith("上报失败\n失败原因:VERSION  \n"));

        // A server that can't be found is a network fault.
        MainActivity offline = launch("delegate", "SerialDexDelegateImplOld", "port0", pty(device("V1.0", 0, null)),
                "server", "http://result-server.invalid", "params", "{\"KEY_COUNT\":\"0\"}");
        click(offline.startButtons[0]);
        waitFor(ended(offline, 0), 10);
        assertTrue(screen(offline, 0).endsWith("上报失败,网络连接故障\n"));
    }
}

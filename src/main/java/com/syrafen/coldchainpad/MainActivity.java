/*
 * Builds the four-slot screen in code, loads the delegate by reflection and wires its UI, status
 * and net callbacks to that screen before opening the ports. Each callback hands its view work to
 * runOnUiThread, so the delegate may call it from any thread. net() sends a "dtuResultUp2" upload
 * on a background thread and answers on the main thread. A "passive" request shows a slot's
 * buttons, and a "broadcast" request sends a system broadcast.
 */
package com.syrafen.coldchainpad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrafen.coldchainpad.buzz.buzdelegate.AbsSerialDexDelegate;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pad's screen: a row per slot 0 to 3 with its status, the lines the delegate gives and the
 * start and continue buttons. Its settings come from the launching Intent's extras: "delegate" (a
 * class in buzz.buzdelegate, SerialDexDelegateImpl when none), "port0" to "port3", "server", and the
 * JSON of "params", "uart" and "checkPoint".
 */
public class MainActivity extends Activity {
    /** Line colours for the codes 0 (fault), 1 (result) and 2 (progress). */
    private static final int[] COLORS = {0xFFC62828, 0xFF2E7D32, 0xFF1565C0};
    /**
     * Indexed by slot 0 to 3, as are the three arrays below; the tests read these views directly.
     */
    final TextView[] status = new TextView[4];
    final LinearLayout[] lines = new LinearLayout[4];
    final Button[] startButtons = new Button[4];
    final Button[] continueButtons = new Button[4];
    private final Gson gson = new Gson();
    /**
     * One thread, so uploads run one at a time in the order they were asked for.
     */
    private final ExecutorService netPool = Executors.newSingleThreadExecutor();
    private AbsSerialDexDelegate delegate;
    private String server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String name = intent.getStringExtra("delegate");
        try {
            // The extra is a simple class name, resolved in the package of AbsSerialDexDelegate
            // and built with its no-argument constructor; a name that is not found fails the
            // launch with IllegalArgumentException.
            delegate = (AbsSerialDexDelegate) Class.forName(AbsSerialDexDelegate.class.getPackage().getName() + "."
                    + (name == null ? "SerialDexDelegateImpl" : name)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        server = intent.getStringExtra("server");
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 4; i++) {
            final int pos = i;
            // Paths must be in place before open(), which skips each slot whose path is null.
            delegate.portPaths[i] = intent.getStringExtra("port" + i);
            status[i] = new TextView(this);
            status[i].setText("slot " + i);
            lines[i] = new LinearLayout(this);
            lines[i].setOrientation(LinearLayout.VERTICAL);
            // Both buttons start hidden and appear only when the delegate sends a "passive" net
            // request, handled in net().
            startButtons[i] = button("start", v -> delegate.manualResult(new Pair<>("passive_start", ""), pos));
            continueButtons[i] = button("continue", v -> delegate.manualResult(new Pair<>("passive_continue", ""), pos));
            screen.addView(status[i]);
            screen.addView(lines[i]);
            screen.addView(startButtons[i]);
            screen.addView(continueButtons[i]);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(screen);
        setContentView(scrollView);

        delegate.uiValueCallback = (value, pos) -> runOnUiThread(() -> {
            TextView line = new TextView(this);
            line.setText(value.first.first);
            line.setTextColor(COLORS[value.first.second]);
            lines[pos].addView(line);
        });
        delegate.statusCallback = new ISerialDexStatusCallback() {
            public void start(int pos) {
                runOnUiThread(() -> status[pos].setText("slot " + pos + ": testing"));
            }

            public void end(boolean passed, int pos) {
                runOnUiThread(() -> status[pos].setText("slot " + pos + (passed ? ": passed" : ": failed")));
            }
        };
        delegate.netCallback = this::net;
        String params = intent.getStringExtra("params");
        // With no "params" extra the delegate gets an empty map. init also creates each slot's
        // sender, which open() hands to the frame handler, so it must come before open().
        delegate.init(params == null ? new HashMap<>() : gson.fromJson(params, new TypeToken<HashMap<String, String>>(){}.getType()));
        for (String setting : new String[]{"uart", "checkPoint"}) {
            // A setting that is present goes to every slot 0 to 3 under its own name, so uart
            // {"baudRate":"9600"} reaches slots 0, 1, 2 and 3; an absent setting goes nowhere.
            for (int i = 0; intent.getStringExtra(setting) != null && i < 4; i++) {
                delegate.manualResult(new Pair<>(setting, intent.getStringExtra(setting)), i);
            }
        }
        delegate.open();
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setVisibility(View.GONE);
        button.setOnClickListener(listener);
        return button;
    }

    private void net(String name, HashMap<String, String> datas, int pos, ISerialDexNetListener listener) {
        if ("dtuResultUp2".equals(name)) {
            String body = gson.toJson(datas);
            netPool.execute(() -> {
                try {
                    // setDoOutput makes this a POST of the JSON body. Any failure, including an
                    // error status when the response is read, reaches netError on the main thread.
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + "/dtuResultUp2").openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                    DtuResult result = gson.fromJson(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), DtuResult.class);
                    runOnUiThread(() -> listener.netSuccess(result, pos));
                } catch (Exception e) {
                    runOnUiThread(() -> listener.netError(e, pos));
                }
            });
            return;
        }
        String isShow = datas.get("isShow");
        runOnUiThread(() -> {
            if ("passive".equals(name)) {
                // A slot with no port has no start to offer.
                boolean open = delegate.portPaths[pos] != null;
                // Start shows for isShow "1" or "true" and continue for "2"; any other value hides
                // both, so "2" shows continue and hides start.
                startButtons[pos].setVisibility(open && ("1".equals(isShow) || "true".equals(isShow)) ? View.VISIBLE : View.GONE);
                continueButtons[pos].setVisibility(open && "2".equals(isShow) ? View.VISIBLE : View.GONE);
            } else if ("broadcast".equals(name)) {
                // The action and the "imei" extra both come from datas, so the delegate decides
                // what is broadcast.
                sendBroadcast(new Intent(datas.get("broadcast_action")).putExtra("imei", datas.get("imei")));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the ports the delegate opened before the Activity is torn down.
        delegate.close();
        super.onDestroy();
    }
}

// Stand-in for a cold-chain DTU device under test, which is hardware: it plays the device end of a socat
// pty pair, one JSON frame a line. Usage:
// DtuDevice <device end of the pty> <Gsm_Imei> <Mcu_Ver> <Bluetooth_Mac> <keys it presses> [fixed checkpoints, comma separated]
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class DtuDevice {
    private final Gson gson = new Gson();
    private final String imei, version, mac;
    private final int keys;
    private final List<String> fixedCheckPoints;
    private List<String> checkPoints = new ArrayList<>();
    private OutputStream out;
    private JsonElement msgId;

    public DtuDevice(String imei, String version, String mac, int keys, String fixedCheckPoints) {
        this.imei = imei;
        this.version = version;
        this.mac = mac;
        this.keys = keys;
        this.fixedCheckPoints = fixedCheckPoints == null ? null : Arrays.asList(fixedCheckPoints.split(","));
    }

    public static void main(String[] args) throws Exception {
        new DtuDevice(args[1], args[2], args[3], Integer.parseInt(args[4]), args.length > 5 ? args[5] : null).serve(args[0]);
    }

    public void serve(String path) throws Exception {
        FileInputStream in = new FileInputStream(path);
        out = new FileOutputStream(path);
        // Bytes that an earlier run left in the pty are dropped.
        in.read(new byte[in.available()]);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            JsonObject frame = JsonParser.parseString(line).getAsJsonObject();
            msgId = frame.get("msgId");
            answer(frame.get("cmd").getAsString(), frame.get("params"));
        }
    }

    protected void answer(String cmd, JsonElement params) throws Exception {
        switch (cmd) {
            case "syn":
                send("ack", null);
                break;
            case "uart":
                send("uart", params);
                break;
            case "cfset":
                checkPoints = fixedCheckPoints != null ? fixedCheckPoints : Arrays.asList(gson.fromJson(params, String[].class));
                send("cfset", checkPoints);
                break;
            case "monitor":
            case "query":
                LinkedHashMap<String, String> readings = new LinkedHashMap<>();
                for (int i = 0; i < checkPoints.size(); i++) {
                    readings.put(checkPoints.get(i), String.valueOf(2.0 + i / 2.0));
                }
                send(cmd, readings);
                break;
            case "info":
                LinkedHashMap<String, String> info = new LinkedHashMap<>();
                info.put("Gsm_Imei", imei);
                info.put("Mcu_Ver", version);
                info.put("Bluetooth_Mac", mac);
                info.put("Socket", "connected");
                info.put("Com_Port", "connected");
                send("info", info);
                break;
            case "connect":
                send("nak", null);
                for (int key = 1; key <= keys; key++) {
                    Thread.sleep(200);
                    JsonObject report = new JsonObject();
                    report.addProperty("cmd", "report");
                    report.addProperty("key", key);
                    write(report);
                }
                break;
        }
    }

    protected void send(String cmd, Object params) throws IOException {
        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", cmd);
        frame.add("msgId", msgId);
        frame.add("params", gson.toJsonTree(params));
        write(frame);
    }

    private void write(JsonObject frame) throws IOException {
        out.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
    }
}

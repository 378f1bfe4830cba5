package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the pad's frames, one JSON object a line: {"cmd":…,"msgId":…,"params":…}. uart carries the
 * settings given to initUartData and cfset the checkpoints given to initCheckPointData. Each command
 * gives its frame as an ISendable of its own; the sender itself carries none.
 */
public class PassiveSender implements ISendable {
    private final Gson gson = new Gson();
    private final AtomicInteger msgId = new AtomicInteger();
    private HashMap<String, String> uartData = new HashMap<>();
    private ArrayList<String> checkPoints = new ArrayList<>();

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    public void resetMsgId() {
        msgId.set(0);
    }

    public void initUartData(HashMap<String, String> uartData) {
        this.uartData = uartData;
    }

    public void initCheckPointData(ArrayList<String> checkPoints) {
        this.checkPoints = checkPoints;
    }

    public ArrayList<String> getCheckPoints() {
        return checkPoints;
    }

    /** syn, uart, cfset, monitor or info. */
    public ISendable getCmdInstance(String cmd) {
        return frame(cmd, carried(cmd));
    }

    /** What uart and cfset carry, as text; null for the other commands. */
    public String getCmdInfo(String cmd) {
        Object params = carried(cmd);
        return params == null ? null : gson.toJson(params);
    }

    public ISendable sendConnectCmd() {
        return frame("connect", null);
    }

    public ISendable sendGetInfoCmd() {
        return frame("info", null);
    }

    public ISendable sendQueryCmd() {
        return frame("query", null);
    }

    private Object carried(String cmd) {
        return "uart".equals(cmd) ? uartData : "cfset".equals(cmd) ? checkPoints : null;
    }

    private ISendable frame(String cmd, Object params) {
        LinkedHashMap<String, Object> frame = new LinkedHashMap<>();
        frame.put("cmd", cmd);
        frame.put("msgId", msgId.incrementAndGet());
        frame.put("params", params);
        byte[] bytes = (gson.toJson(frame) + "\n").getBytes(StandardCharsets.UTF_8);
        return () -> bytes;
    }
}

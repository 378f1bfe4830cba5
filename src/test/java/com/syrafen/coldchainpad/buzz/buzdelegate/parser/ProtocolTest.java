/*
 * Checks both halves of the serial protocol against hand-written JSON lines. PassiveParser must
 * cut newline-ended frames out of a byte stream and keep a frame that is cut off until a later
 * parse call. PassiveSender must number its outgoing commands and carry the UART and checkpoint
 * settings it was given. The helpers cast parsed frames to CommonData and decode a sendable back
 * into JSON.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ProtocolTest {
    /**
     * The cast assumes every parsed frame is a CommonData, so any other SerialData fails the test
     * with a ClassCastException.
     */
    private static CommonData<?> frame(List<SerialData> frames, int index) {
        return (CommonData<?>) frames.get(index);
    }

    private static JsonObject json(ISendable sendable) {
        String line = new String(sendable.toBytes(), StandardCharsets.UTF_8);
        // Every outgoing frame must end in the newline that the parser splits frames on.
        assertTrue(line.endsWith("\n"));
        return JsonParser.parseString(line).getAsJsonObject();
    }

    @Test
    public void parserSplitsLinesAndKeepsEachKindOfParams() {
        PassiveParser parser = new PassiveParser();
        byte[] bytes = ("{\"cmd\":\"cfset\",\"msgId\":3,\"params\":[\"T1\",\"T2\"]}\n{\"cmd\":\"uart\",\"params\":\"NC\"}\n"
                + "{\"cmd\":\"report\",\"key\":2}\n{\"cmd\":\"info\",\"params\":{\"Socket\":\"连接\"}}\n").getBytes(StandardCharsets.UTF_8);
        // The last frame comes over two reads, split inside a character.
        int split = bytes.length - 6;
        List<SerialData> frames = parser.parse(bytes, split);
        assertEquals(3, frames.size());
        assertEquals(new ArrayList<>(Arrays.asList("T1", "T2")), frame(frames, 0).getParams());
        assertEquals("NC", frame(frames, 1).getParams());
        assertEquals("report", frame(frames, 2).getCmd());
        assertEquals(Integer.valueOf(2), frame(frames, 2).getKeyValue());

        // The info frame appears here only if the parser kept the earlier part of the frame,
        // including the lone first byte of 接.
        frames = parser.parse(Arrays.copyOfRange(bytes, split, bytes.length), bytes.length - split);
        HashMap<String, String> info = new HashMap<>();
        info.put("Socket", "连接");
        assertEquals("info", frame(frames, 0).getCmd());
        assertEquals(info, frame(frames, 0).getParams());
    }

    @Test
    public void senderCountsMsgIdAndCarriesTheSettings() {
        PassiveSender sender = new PassiveSender();
        HashMap<String, String> uart = new HashMap<>();
        uart.put("baudRate", "9600");
        sender.initUartData(uart);
        sender.initCheckPointData(new ArrayList<>(Arrays.asList("T1", "T2")));

        // The msgId goes 1, 2, 3 across these three calls, and syn gets no params key.
        assertEquals("{\"cmd\":\"syn\",\"msgId\":1}", json(sender.getCmdInstance("syn")).toString());
        assertEquals("{\"cmd\":\"uart\",\"msgId\":2,\"params\":{\"baudRate\":\"9600\"}}", json(sender.getCmdInstance("uart")).toString());
        assertEquals("{\"cmd\":\"cfset\",\"msgId\":3,\"params\":[\"T1\",\"T2\"]}", json(sender.getCmdInstance("cfset")).toString());
        // getCmdInfo returns the stored params as JSON text, and null for monitor, which was given
        // none.
        assertEquals("[\"T1\",\"T2\"]", sender.getCmdInfo("cfset"));
        assertNull(sender.getCmdInfo("monitor"));

        sender.resetMsgId();
        // After resetMsgId, numbering starts again at 1.
        assertEquals("{\"cmd\":\"connect\",\"msgId\":1}", json(sender.sendConnectCmd()).toString());
        assertEquals("query", json(sender.sendQueryCmd()).get("cmd").getAsString());
    }
}

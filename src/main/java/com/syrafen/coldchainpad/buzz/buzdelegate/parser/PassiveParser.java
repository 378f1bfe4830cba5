/*
 * Splits port reads into newline-ended lines and turns each line into a CommonData, keeping the
 * bytes after the last newline in pending for the next call. pending is per-instance state, so
 * each port stream needs its own parser. A line that is not a JSON object with a cmd is dropped
 * with a printed trace, while the other lines of the same read are still returned.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The device's frames: one JSON object a line, {"cmd":…,"msgId":…,"params":…}, with "key" on
 * "report". A line split over reads is kept until its end comes.
 */
public class PassiveParser implements IParser {
    private final Gson gson = new Gson();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    @Override
    public List<SerialData> parse(byte[] bytes, int length) {
        List<SerialData> frames = new ArrayList<>();
        // A read of {…a}\n{…b gives frame a and leaves {…b in pending; the next read that brings
        // its newline completes it.
        pending.write(bytes, 0, length);
        byte[] all = pending.toByteArray();
        int start = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i] != '\n') continue;
            // The newline belongs neither to the line nor to rawData.
            byte[] line = Arrays.copyOfRange(all, start, i);
            start = i + 1;
            try {
                frames.add(toData(line));
            } catch (RuntimeException e) {
                // Not a frame with a cmd: dropped.
                e.printStackTrace();
            }
        }
        pending.reset();
        pending.write(all, start, all.length - start);
        return frames;
    }

    private CommonData<Object> toData(byte[] line) {
        JsonObject frame = JsonParser.parseString(new String(line, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement params = frame.get("params");
        Object value = null;
        // An array in params becomes an ArrayList, an object a HashMap and a primitive a String;
        // absent params or JSON null leaves the value null.
        if (params != null && params.isJsonArray()) {
            value = gson.fromJson(params, new TypeToken<ArrayList<String>>(){}.getType());
        } else if (params != null && params.isJsonObject()) {
            value = gson.fromJson(params, new TypeToken<HashMap<String, String>>(){}.getType());
        } else if (params != null && params.isJsonPrimitive()) {
            value = params.getAsString();
        }
        Integer key = frame.has("key") ? frame.get("key").getAsInt() : null;
        return new CommonData<>(frame.get("cmd").getAsString(), value, key, line);
    }
}

package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;

/**
 * One frame from the device: params is a String, an ArrayList of String or a HashMap of String
 * values; keyValue is the 1-based key of a "report" frame.
 */
public class CommonData<T> extends SerialData {
    private final String cmd;
    private final T params;
    private final Integer keyValue;
    private final byte[] rawData;

    public CommonData(String cmd, T params, Integer keyValue, byte[] rawData) {
        this.cmd = cmd;
        this.params = params;
        this.keyValue = keyValue;
        this.rawData = rawData;
    }

    public String getCmd() {
        return cmd;
    }

    public T getParams() {
        return params;
    }

    public Integer getKeyValue() {
        return keyValue;
    }

    public byte[] getRawData() {
        return rawData;
    }
}

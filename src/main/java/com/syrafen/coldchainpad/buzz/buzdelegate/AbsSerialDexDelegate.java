package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.IOException;
import java.util.HashMap;

/**
 * The base of both delegates: it owns the port (manager) and the protocol object (sender) of each
 * slot 0 to 3, and routes each frame a port reads to parse().
 */
public abstract class AbsSerialDexDelegate {
    /** The device path of each slot; a slot with none stays closed. */
    public final String[] portPaths = new String[4];
    public ISerialDexUiValueCallback uiValueCallback;
    public ISerialDexStatusCallback statusCallback;
    public ISerialDexNetCallback netCallback;
    protected HashMap<String, String> params = new HashMap<>();
    protected final SerialConnectionManager[] managers = new SerialConnectionManager[4];
    protected final ISendable[] senders = new ISendable[4];

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    protected abstract void parse(SerialData serialData, int pos, SerialConnectionManager manager, ISendable sender);

    public abstract void manualResult(Pair<String, String> resultPair, Integer pos);

    public void init(HashMap<String, String> params) {
        this.params = params;
        for (int i = 0; i < 4; i++) {
            senders[i] = provideSender();
        }
    }

    public void open() {
        for (int i = 0; i < 4; i++) {
            if (portPaths[i] == null) continue;
            final int pos = i;
            try {
                managers[i] = new SerialConnectionManager(portPaths[i], provideParser(),
                        (manager, data) -> parse(data, pos, manager, senders[pos]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        for (SerialConnectionManager manager : managers) {
            if (manager != null) manager.close();
        }
    }
}

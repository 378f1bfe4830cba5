/*
 * A delegate's named request with data for a slot, answered through a listener.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import java.util.HashMap;

public interface ISerialDexNetCallback {
    void net(String name, HashMap<String, String> datas, int pos, ISerialDexNetListener listener);
}

/*
 * Tells the host when a slot's test starts and how it ended.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

public interface ISerialDexStatusCallback {
    void start(int pos);

    void end(boolean passed, int pos);
}

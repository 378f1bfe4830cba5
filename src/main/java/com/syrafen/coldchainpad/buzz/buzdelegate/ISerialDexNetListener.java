/*
 * Receives a request's result or error for the slot that asked.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

public interface ISerialDexNetListener {
    void netSuccess(Object bean, Integer pos);

    void netError(Throwable t, Integer pos);
}

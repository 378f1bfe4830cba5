package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

public interface ISerialDexUiValueCallback {
    /** value.first is the text and its colour code (0, 1 or 2). */
    void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos);
}

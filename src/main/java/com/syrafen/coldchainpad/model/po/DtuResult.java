/*
 * Gson fills it from the upload's response body; fields the body lacks stay false and null.
 */
package com.syrafen.coldchainpad.model.po;

import java.util.List;

/** The result server's answer to "dtuResultUp2". */
public class DtuResult {
    private boolean result;
    private List<CheckList> checkList;

    public boolean getResult() {
        return result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }
}

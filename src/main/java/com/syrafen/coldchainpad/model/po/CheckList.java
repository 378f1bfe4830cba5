/*
 * A named check and whether it passed, filled by Gson inside a DtuResult.
 */
package com.syrafen.coldchainpad.model.po;

/** One check of a DtuResult. */
public class CheckList {
    private String name;
    private boolean checkResult;

    public String getName() {
        return name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }
}

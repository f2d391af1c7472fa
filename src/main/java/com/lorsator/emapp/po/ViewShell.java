package com.lorsator.emapp.po;

/**
 * A module map: detail = the placed modules, appendModule = the modules of the same inverters
 * that no one placed yet; both are JSON arrays of ComponentDetail, as text (util.ComponentUtil).
 */
public class ViewShell {

    private String detail;
    private String appendModule;

    public String getDetail() {
        return detail;
    }

    public String getAppendModule() {
        return appendModule;
    }
}

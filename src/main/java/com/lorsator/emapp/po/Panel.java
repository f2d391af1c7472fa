package com.lorsator.emapp.po;

/**
 * A solar panel model, from the cloud.
 */
public class Panel {
    private String stc;

    /** Rated power at standard test conditions, in W. */
    public String getStc() {
        return stc;
    }
}

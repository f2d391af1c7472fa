package com.lorsator.emapp.po;

/**
 * A module (panel) type: its rated power under standard test conditions, in W.
 */
public class Panel {

    private String stc;

    public String getStc() {
        return stc;
    }
}

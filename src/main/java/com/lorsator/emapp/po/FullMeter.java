package com.lorsator.emapp.po;

/**
 * The account's meter: flag 1 or 2 = a meter is there, 0 = none.
 */
public class FullMeter {

    private int flag;

    public int getFlag() {
        return flag;
    }
}

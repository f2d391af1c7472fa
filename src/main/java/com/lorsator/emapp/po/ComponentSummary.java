package com.lorsator.emapp.po;

/**
 * Module values over time slots: time = slot start times (epoch ms) joined by ",", detail =
 * entries "inverterInfoId/v1,v2,..." (one value per slot, or one value for "now") joined by "&",
 * energy or power = the system's totals per slot joined by ",".
 */
public class ComponentSummary {

    private String time;
    private String detail;
    private String energy;
    private String power;

    public String getTime() {
        return time;
    }

    public String getDetail() {
        return detail;
    }

    public String getEnergy() {
        return energy;
    }

    public String getPower() {
        return power;
    }
}

package com.lorsator.emapp.po;

import java.util.HashMap;
import java.util.Map;

/**
 * One module of a module map: the inverter channel it feeds (inverterdevid, channel; its values
 * are keyed by inverterInfoId), its DC type code, its grid position in half cells and its lines
 * to the neighbours (bit mask 1 right, 2 bottom, 4 left, 8 top).
 */
public class ComponentDetail {

    private String inverterInfoId;
    private String inverterdevid;
    private String channel;
    private String type;
    private int xposition;
    private int yposition;
    private int connectionLine;
    private String panelinfoId;
    private Panel panelInfo;
    /** Value text per time slot key (or "now"), filled by the screen. */
    private final Map<String, String> powerInfo = new HashMap<>();

    public String getInverterInfoId() {
        return inverterInfoId;
    }

    public String getInverterdevid() {
        return inverterdevid;
    }

    public String getChannel() {
        return channel;
    }

    public String getType() {
        return type;
    }

    public int getXposition() {
        return xposition;
    }

    public void setXposition(int xposition) {
        this.xposition = xposition;
    }

    public int getYposition() {
        return yposition;
    }

    public void setYposition(int yposition) {
        this.yposition = yposition;
    }

    public int getConnectionLine() {
        return connectionLine;
    }

    public String getPanelinfoId() {
        return panelinfoId;
    }

    public Panel getPanelInfo() {
        return panelInfo;
    }

    public void setPanelInfo(Panel panelInfo) {
        this.panelInfo = panelInfo;
    }

    public Map<String, String> getPowerInfo() {
        return powerInfo;
    }
}

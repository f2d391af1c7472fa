package com.lorsator.emapp.po;

import java.util.Map;

/**
 * A module of the module map, from the cloud: where it sits, its lines and its values by time.
 */
public class ComponentDetail {
    private String channel;
    private int connectionLine;
    private String inverterInfoId;
    private String inverterdevid;
    private Panel panelInfo;
    private String panelinfoId;
    private Map<String, String> powerInfo;
    private String type;
    private int xposition;
    private int yposition;

    public String getChannel() {
        return channel;
    }

    /** Lines to the neighbours, a bit mask: 1 right, 2 bottom, 4 left, 8 top. */
    public int getConnectionLine() {
        return connectionLine;
    }

    public String getInverterInfoId() {
        return inverterInfoId;
    }

    public String getInverterdevid() {
        return inverterdevid;
    }

    public Panel getPanelInfo() {
        return panelInfo;
    }

    public void setPanelInfo(Panel panelInfo) {
        this.panelInfo = panelInfo;
    }

    public String getPanelinfoId() {
        return panelinfoId;
    }

    public Map<String, String> getPowerInfo() {
        return powerInfo;
    }

    public String getType() {
        return type;
    }

    public int getXposition() {
        return xposition;
    }

    public int getYposition() {
        return yposition;
    }
}

package com.lorsator.emapp.po;

/**
 * A module map the user can pick: a drawn view (viewType 0, viewInfoId) or one inverter's modules
 * (viewType 1, infoId); type 0 = it has module values.
 */
public class ViewOutline {

    private String systemId;
    private String infoId;
    private int type;
    private int viewType;
    private String viewInfoId;
    private String ecuId;

    public String getSystemId() {
        return systemId;
    }

    public String getInfoId() {
        return infoId;
    }

    public int getType() {
        return type;
    }

    public int getViewType() {
        return viewType;
    }

    public String getViewInfoId() {
        return viewInfoId;
    }

    public String getEcuId() {
        return ecuId;
    }
}

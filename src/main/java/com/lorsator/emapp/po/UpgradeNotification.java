package com.lorsator.emapp.po;

import java.util.List;
import java.util.Map;

/**
 * The pending upgrades of the user's storage units: {"code": 1, "data": {"list": [...]}}.
 */
public class UpgradeNotification {

    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Map<String, Object>> list;

        public List<Map<String, Object>> getList() {
            return list;
        }
    }
}

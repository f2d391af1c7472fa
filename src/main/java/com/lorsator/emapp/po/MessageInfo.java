/*
 * Models the announcements answer in three levels: code at the top, a Data object holding the
 * list, and Message entries, each with a description, detail, type and versionId. Callers go
 * through getData().getList() to reach the messages.
 */
package com.lorsator.emapp.po;

import java.util.List;

/**
 * The announcements for the user: {"code": 1, "data": {"list": [message, ...]}}.
 */
public class MessageInfo {

    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /**
     * Exists only to match the nesting of the answer's "data" object.
     */
    public static class Data {
        private List<Message> list;

        public List<Message> getList() {
            return list;
        }
    }

    public static class Message {
        private String description;
        private String detail;
        private int type;
        private String versionId;

        public String getDescription() {
            return description;
        }

        public String getDetail() {
            return detail;
        }

        public int getType() {
            return type;
        }

        public String getVersionId() {
            return versionId;
        }
    }
}

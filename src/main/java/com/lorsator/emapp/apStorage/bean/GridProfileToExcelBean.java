/*
 * Immutable name–value pair of strings, fixed at construction; the constructor does not check
 * either one, so both may be null.
 */
package com.lorsator.emapp.apStorage.bean;

/**
 * One row of the exported parameter sheet.
 */
public class GridProfileToExcelBean {
    private final String name;
    private final String value;

    public GridProfileToExcelBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Immutable description of one grid-profile choice. It holds the code, display name and an int
 * options value for each of three levels: profile, country and continent. All nine fields are set
 * once in the constructor and only read through getters.
 */
package com.lorsator.emapp.ecuModel.bean;

/**
 * A grid profile with its country and continent, and each one's index in the picker.
 */
public class GridProfileBean {
    private final String gridProfileCode;
    private final String gridProfileName;
    /**
     * The options ints are stored as given; nothing here checks them against a list size or
     * against the codes.
     */
    private final int gridProfileOptions;
    private final String countryCode;
    private final String countryName;
    private final int countryOptions;
    private final String continentsCode;
    private final String continentsName;
    private final int continentsOptions;

    /**
     * Arguments run profile, country, continent, each as code, name, options. Code and name are
     * both Strings, so swapping them still compiles and silently stores the wrong values.
     */
    public GridProfileBean(String gridProfileCode, String gridProfileName, int gridProfileOptions, String countryCode,
                           String countryName, int countryOptions, String continentsCode, String continentsName,
                           int continentsOptions) {
        this.gridProfileCode = gridProfileCode;
        this.gridProfileName = gridProfileName;
        this.gridProfileOptions = gridProfileOptions;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.countryOptions = countryOptions;
        this.continentsCode = continentsCode;
        this.continentsName = continentsName;
        this.continentsOptions = continentsOptions;
    }

    public String getGridProfileCode() {
        return gridProfileCode;
    }

    public String getGridProfileName() {
        return gridProfileName;
    }

    public int getGridProfileOptions() {
        return gridProfileOptions;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getCountryOptions() {
        return countryOptions;
    }

    public String getContinentsCode() {
        return continentsCode;
    }

    public String getContinentsName() {
        return continentsName;
    }

    public int getContinentsOptions() {
        return continentsOptions;
    }
}

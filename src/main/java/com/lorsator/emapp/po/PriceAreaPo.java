package com.lorsator.emapp.po;

import java.util.List;

/**
 * The electricity-price areas of the user's country.
 */
public class PriceAreaPo {

    private String country;
    private List<String> area;

    public String getCountry() {
        return country;
    }

    public List<String> getArea() {
        return area;
    }
}

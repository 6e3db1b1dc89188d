/*
 * An entry of countries.json; AppHelper.getCountries maps its country_code to its country_name.
 */
package com.apps.just4laughs.models;

public class Country {
    private String country_name;
    private String country_code;

    public String getCountry_name() {
        return country_name;
    }

    public String getCountry_code() {
        return country_code;
    }
}

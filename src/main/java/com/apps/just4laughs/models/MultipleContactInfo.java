/*
 * One phone number of a contact together with its type; a Contacts object holds one of these per
 * number.
 */
package com.apps.just4laughs.models;

public class MultipleContactInfo {
    private String number;
    private String numberType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberType() {
        return numberType;
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }
}

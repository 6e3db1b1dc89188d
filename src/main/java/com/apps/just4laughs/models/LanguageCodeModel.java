/*
 * Pairs a language code with its name; with no setters, the fields are filled reflectively.
 */
package com.apps.just4laughs.models;

public class LanguageCodeModel {
    private String languageCode;
    private String languageName;

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }
}

/*
 * Maps each ad UI language to the code that ExoDorisImaDaiWrapper's constructor passes to the IMA
 * SDK settings when a language is given.
 */
package com.alletec.doris.ext.imadai.entity;

/**
 * The languages of the IMA ad UI, by ISO 639-1 code.
 */
public enum ImaLanguage {
    ARABIC("ar"),
    CHINESE("zh"),
    DUTCH("nl"),
    ENGLISH("en"),
    FRENCH("fr"),
    GERMAN("de"),
    ITALIAN("it"),
    JAPANESE("ja"),
    KOREAN("ko"),
    POLISH("pl"),
    PORTUGUESE("pt"),
    RUSSIAN("ru"),
    SPANISH("es"),
    SWEDISH("sv"),
    TURKISH("tr");

    /**
     * Fixed per constant where it is declared; for example, SWEDISH gives sv.
     */
    private final String isoCode;

    ImaLanguage(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getIsoCode() {
        return isoCode;
    }
}

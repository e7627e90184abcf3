/*
 * Immutable pair of a text and a language string, set only through the constructor.
 */
package de.lanteno.media.components.p2;

public class Label {
    private String text;

    private String language;

    public Label(String text, String language) {
        this.text = text;
        this.language = language;
    }

    public String getText() {
        return text;
    }

    public String getLanguage() {
        return language;
    }

}

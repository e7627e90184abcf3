package de.lanteno.inject;

/**
 * A user notification posted on the event bus: a title and a text, shown by a Visitor.
 */
public class BindingContext {

    private final String title;
    private final String text;

    public BindingContext(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}

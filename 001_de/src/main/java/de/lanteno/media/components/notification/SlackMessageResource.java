package de.lanteno.media.components.notification;

/**
 * The JSON body posted to a Slack incoming web hook: the message text and the emoji shown as its
 * icon. The field names are the web hook's.
 */
public class SlackMessageResource {

    private String text;
    private String icon_emoji;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIcon_emoji() {
        return icon_emoji;
    }

    public void setIcon_emoji(String icon_emoji) {
        this.icon_emoji = icon_emoji;
    }
}

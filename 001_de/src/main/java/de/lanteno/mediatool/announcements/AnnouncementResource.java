package de.lanteno.mediatool.announcements;

import java.time.OffsetDateTime;

/**
 * An announcement as the announcement server describes it in JSON: where its page is, whether it is
 * available and from when on. The page's HTML is fetched afterwards and set here.
 */
public class AnnouncementResource {

    private String url;
    private boolean available;
    private OffsetDateTime date;
    private transient String html;

    public String getUrl() {
        return url;
    }

    public boolean isAvailable() {
        return available;
    }

    public OffsetDateTime getDate() {
        return date;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public String toString() {
        return "AnnouncementResource{url=" + url + ", available=" + available + ", date=" + date + "}";
    }
}

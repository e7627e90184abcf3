package de.lanteno.media.components.hashlist;

import java.time.Instant;

/**
 * The creator block of a media hash list: who made it, on which host, with which tool, from which
 * source, when the copy started and finished, and an optional log text.
 */
public class CreatorInfo {

    private final String name;
    private final String username;
    private final String hostname;
    private final String tool;
    private final String source;
    private final Instant startDate;
    private final Instant finishDate;
    private final String log;

    public CreatorInfo(String name, String username, String hostname, String tool, String source,
                       Instant startDate, Instant finishDate, String log) {
        this.name = name;
        this.username = username;
        this.hostname = hostname;
        this.tool = tool;
        this.source = source;
        this.startDate = startDate;
        this.finishDate = finishDate;
        this.log = log;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getHostname() {
        return hostname;
    }

    public String getTool() {
        return tool;
    }

    public String getSource() {
        return source;
    }

    public Instant getStartDate() {
        return startDate;
    }

    public Instant getFinishDate() {
        return finishDate;
    }

    public String getLog() {
        return log;
    }
}

/*
 * A job source identified by a name or by a host; each factory sets one of the two and leaves the
 * other null. local() gives a source named for this computer.
 */
package de.lanteno.apple.job;

public class Source {

    private String name;
    private String host;

    private Source(String name, String host) {
        this.name = name;
        this.host = host;
    }

    public static Source local() {
        return ofName("This Computer");
    }

    public static Source ofName(String name) {
        return new Source(name, null);
    }

    public static Source ofHost(String host) {
        return new Source(null, host);
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }
}

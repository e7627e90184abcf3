package de.lanteno.content;

import java.util.Locale;

/**
 * Units of byte counts, decimal (kilo = 1000) and binary (kibi = 1024), with conversion and
 * human-readable formatting.
 */
public enum ByteUnit {
    BYTES("B", 1L),
    KILOBYTES("KB", 1000L),
    MEGABYTES("MB", 1000L * 1000),
    GIGABYTES("GB", 1000L * 1000 * 1000),
    TERABYTES("TB", 1000L * 1000 * 1000 * 1000),
    KIBIBYTES("KiB", 1024L),
    MEBIBYTES("MiB", 1024L * 1024),
    GIBIBYTES("GiB", 1024L * 1024 * 1024),
    TEBIBYTES("TiB", 1024L * 1024 * 1024 * 1024);

    private static final ByteUnit[] DECIMAL = {BYTES, KILOBYTES, MEGABYTES, GIGABYTES, TERABYTES};

    private final String symbol;
    private final long factor;

    ByteUnit(String symbol, long factor) {
        this.symbol = symbol;
        this.factor = factor;
    }

    public String symbol() {
        return symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /** The number of bytes in the given amount of this unit. */
    public long toBytes(double amount) {
        return (long) (amount * factor);
    }

    public long scale(double amount) {
        return toBytes(amount);
    }

    /** The given number of bytes expressed in this unit. */
    public double fromBytes(long bytes) {
        return (double) bytes / factor;
    }

    public double convert(long bytes) {
        return fromBytes(bytes);
    }

    /** An amount of the source unit expressed in this unit. */
    public double convert(double amount, ByteUnit source) {
        return amount * source.factor / factor;
    }

    /** Formats a byte count in this unit, e.g. "1.50 MB". */
    public String format(long bytes, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f %s", fromBytes(bytes), symbol);
    }

    /** The largest decimal unit in which the byte count is at least one. */
    public static ByteUnit forSize(long bytes) {
        ByteUnit result = BYTES;
        for (ByteUnit unit : DECIMAL) {
            if (Math.abs(bytes) >= unit.factor) {
                result = unit;
            }
        }
        return result;
    }

    public static ByteUnit forBytes(long bytes) {
        return forSize(bytes);
    }

    public static ByteUnit of(long bytes) {
        return forSize(bytes);
    }

    public static ByteUnit bestFit(long bytes) {
        return forSize(bytes);
    }

    /** Finds a unit by its symbol or name, ignoring case. */
    public static ByteUnit parse(String text) {
        String s = text.trim();
        for (ByteUnit unit : values()) {
            if (unit.symbol.equalsIgnoreCase(s) || unit.name().equalsIgnoreCase(s)) {
                return unit;
            }
        }
        throw new IllegalArgumentException("Unknown byte unit: " + text);
    }
}

package de.lanteno.apple.frameworks.symbols;

/**
 * An exported constant of a macOS framework, named by framework and symbol name and typed by the
 * wrapper class its value takes. Only the name is kept here; the value is looked up where it is
 * used.
 */
public final class FrameworkSymbol<T> {

    private final String framework;
    private final String name;
    private final Class<T> type;

    private FrameworkSymbol(String framework, String name, Class<T> type) {
        this.framework = framework;
        this.name = name;
        this.type = type;
    }

    public static <T> FrameworkSymbol<T> of(String framework, String name, Class<T> type) {
        return new FrameworkSymbol<>(framework, name, type);
    }

    @Override
    public String toString() {
        return framework + ":" + name + " (" + type.getSimpleName() + ")";
    }
}

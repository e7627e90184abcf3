package de.lanteno.uicatalog;

public class Messages {

    /**
     * Lookups are scoped to this package name and class loader. The field is public and non-final,
     * so replacing it redirects every lookup.
     */
    public static de.lanteno.base.Messages bundle = new de.lanteno.base.Messages(Messages.class.getClassLoader(), Messages.class.getPackage().getName());

    private Messages() {
    }

    /**
     * Gets a string for the given key.
     *
     * @param key the key for the desired string.
     * @return the string for the given key.
     */
    public static String getString(String key) {
        return bundle.resolve(key);
    }

    /**
     * Gets a formatted string for the given key.
     *
     * @param key  the key for the desired string.
     * @param args the arguments to format the string with.
     * @return the formatted string for the given key.
     */
    public static String getString(String key, Object... args) {
        // Uses the varargs overload, so any call with at least one extra argument formats.
        return bundle.format(key, args);
    }
}

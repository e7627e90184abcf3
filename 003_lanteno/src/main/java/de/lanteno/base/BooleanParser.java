/*
 * Turns a textual boolean into a Boolean by trimming and lower-casing the text and matching it
 * against two fixed word sets. Blank text gives null and anything else is rejected with
 * IllegalArgumentException. The raw Function view lets it be used where a plain function over
 * Object is expected.
 */
package de.lanteno.base;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Parses textual boolean values such as true/false, on/off, yes/no and 1/0.
 */
final class BooleanParser implements Function {
    
    private static final Set<String> truthyValues = new HashSet<>(4);
    private static final Set<String> falsyValues = new HashSet<>(4);

    static {
        truthyValues.add("true");
        truthyValues.add("on");
        truthyValues.add("yes");
        truthyValues.add("1");

        falsyValues.add("false");
        falsyValues.add("off");
        falsyValues.add("no");
        falsyValues.add("0");
    }

    /**
     * Input must not be null, since trim runs first. For example " Yes " becomes "yes" and returns
     * TRUE, while "maybe" throws with the untrimmed text in the message.
     */
    public Boolean parseBoolean(String input) {
        String value = input.trim();
        
        if ("".equals(value)) {
            return null;
        } else {
            
            String lc = value.toLowerCase();
            if (truthyValues.contains(lc)) {
                return Boolean.TRUE;
            } else if (falsyValues.contains(lc)) {
                return Boolean.FALSE;
            } else {
                throw new IllegalArgumentException("Invalid boolean value '" + input + "'");
            }
        }
    }

    @Override
    public Object apply(Object input) {
        return parseBoolean((String)input);
    }
    
}

/*
 * Static factories for Guava predicates; each call builds a new predicate object.
 */
package de.lanteno.base;

import com.google.common.base.Predicate;

public class PredicateFactory {

    public static <T> Predicate<T> identicalTo(T target) {
        // IdentityPredicate is raw, so the result becomes Predicate<T> without a type check;
        // matching is by reference.
        return new IdentityPredicate(target);
    }


    public static Predicate<Named2> nameEquals(String value) {
        return new NameEqualsPredicate(value);
    }


    public static Predicate<Named2> nameContains(String value) {
        return new NameContainsPredicate(value);
    }


    public static Predicate<Named2> containsText(CharSequence cs) {
        return new ContainsTextPredicate(cs);
    }


    /**
     * The wildcard return type means callers cannot pass a Named2 to apply without a cast.
     */
    public static Predicate<? extends Named2> nameMatches(String regex) {
        return new NameMatchesPredicate(regex);
    }


    public static Predicate<String> stringStartsWith(String value) {
        return new StringStartsWithPredicate(value);
    }

    public static <T> Predicate<T> anyOf(T... specimen) {

        // The varargs array is passed on as it is; anyOf() with no arguments passes an empty
        // array.
        return new AnyOfPredicate(specimen);
    }

    /**
     * @param string str
     * @return new predicate
     */
    public static Predicate<String> stringEndsWith(String string) {
        return new StringEndsWithPredicate(string);
    }
}

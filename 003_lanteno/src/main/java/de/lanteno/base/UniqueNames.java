/*
 * Produces a name no listed item uses yet, by appending the smallest free index as "base (n)".
 */
package de.lanteno.base;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

public final class UniqueNames {
    public static String uniqueName(String name, final List<? extends Nameable> namedItems) {
        // Strips an existing " (n)" suffix first, so "Map (2)" is numbered from "Map".
        String base = name.replaceAll(" \\((\\d+)\\)$", "");
        // matches() needs the whole name to fit, so only the base itself or the base followed by "
        // (n)" counts as taken.
        final Pattern matchPattern = Pattern.compile("^" + Pattern.quote(base) + "( \\((\\d+)\\))?");

        final Iterator<Integer> takenIter = namedItems.stream().filter((item) -> {
            return item.getName() != null;
        }).map((item) -> {
            return Pair.of(item, matchPattern.matcher(item.getName()));
        }).filter((pair) -> {
            return pair.second.matches();
        }).map((pair) -> {
            String takenIndexStr = pair.second.group(2);
            // Each taken index is recorded; the base alone counts as index 0. Indices are then
            // made distinct and sorted.
            return takenIndexStr == null ? 0 : Integer.valueOf(takenIndexStr);
        }).distinct().sorted().iterator();

        // Counts 0, 1, 2 and so on against the sorted taken indices and stops at the first gap or
        // once they run out. With "Map", "Map (1)" and "Map (3)" the taken indices are 0, 1, 3, so
        // the result is "Map (2)"; an empty list gives "Map".
        return IntStream.iterate(0, i -> i + 1).
            filter(i -> !takenIter.hasNext() || takenIter.next() != i).
            mapToObj(i -> i > 0 ? base + " (" + i + ")" : base).findFirst().orElse(base);
    }
}

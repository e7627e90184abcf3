/*
 * Helpers for presets: the name comparator used for sorted lists, creation of a preset with a
 * random UUID id and a name no other preset uses, and renaming a preset after the labels of the
 * variables its pattern references.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.Comparators;
import de.lanteno.base.Pair;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.mediatool.variables.VariableRegistry;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PresetUtils {
    public static Comparator<? super NamingPreset> getPresetComparator() {
        return Comparator.naturalOrder();
    }

    public static NamingPreset createUniquePreset(String origName, List<NamingPreset> others){
        return new NamingPreset(UUID.randomUUID().toString(), uniqueName(origName, others));
    }

    private static String uniqueName(String origName, List<NamingPreset> others){
        // Remove an already existing ordinal number suffix
        String baseName = origName.replaceAll(" \\((\\d+)\\)$", "");
        // Pattern.quote stops characters in the name from acting as regex syntax. matches() then
        // requires the whole name to be the base, or the base plus " (n)"; a bare base counts as
        // ordinal 0.
        Pattern p = Pattern.compile("^" + Pattern.quote(baseName) + "( \\((\\d+)\\))?");
        // With others named Copy, Copy (1) and Copy (3), the sorted ordinals are 0, 1, 3. The
        // final stream skips 0 and 1, stops at 2 because the next ordinal is 3, and returns Copy
        // (2). With no matches the iterator is empty, and the base name itself is returned.
        Iterator<Integer> iterator =
                others.stream().map(op -> Pair.of(op, p.matcher(op.getName())))
                        .filter(pair -> pair.second.matches())
                        .map(pair -> {
                    String ordinalBuf = pair.second.group(2);
                    int ordinal = ordinalBuf == null ? 0 : Integer.valueOf(ordinalBuf);
                    return ordinal;
                })
                        .distinct()
                        .sorted()
                        .iterator();

        // pick the first ordinal that is not taken by one of the sorted existing ordinals
        return IntStream.iterate(0, x -> x+1).filter(i -> !iterator.hasNext() || iterator.next() != i).mapToObj(i -> i > 0 ? baseName + " (" + i + ")" : baseName).findFirst().orElse(baseName);
    }

    /**
     * A pattern referencing variables labelled A and B yields the name "A & B". A pattern without
     * variables gets the resource text for having no variables.
     */
    public static void updatePresetName(NamingPreset p, VariableRegistry variables){
        p.setName(describeVariables(p.getFileNamePattern(), variables));
    }

    private static String describeVariables(
            String input, VariableRegistry variables) {
        List<Variable> usedVariables = variables.findReferenced(input);
        if (usedVariables.size() == 0) {
            return Resources.getString("FileNamingPreset.NoVariables.Title");
        } else {
            return usedVariables
                    .stream()
                    .map(Variable::getLabel)
                    .collect(Collectors.joining(" & "));
        }
    }
}

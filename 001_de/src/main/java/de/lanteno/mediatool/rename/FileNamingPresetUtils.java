/*
 * Static helpers for user presets: a comparator, creating a preset with a random UUID as its name
 * and a label unique among the given items, and naming a preset after the variables its pattern
 * references.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.Comparators;
import de.lanteno.base.Named2;
import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.mediatool.variables.VariableRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class FileNamingPresetUtils {

    public static Comparator<Named2> defaultComparator() {
        return Comparators.ascendingOrder();
    }

    /**
     * The label comes from LineSeparators.uniqueName, whose test accepts a candidate only when no
     * item already has that name.
     */
    public static Preset createPreset(String title, List<? extends Named2> items) {
        String name = UUID.randomUUID().toString();

        return new Preset(name, LineSeparators.uniqueName(title, n -> items.stream().noneMatch(i -> n.equals(i.getName()))));
    }

    /**
     * Overwrites the name, which FileNamingPresetService uses as the preset id.
     */
    public static void assignName(Preset preset, VariableRegistry variableProvider) {
        preset.setName(buildPresetName(preset.getFilePattern(), variableProvider));
    }

    /**
     * Joins the display names of the variables that findReferenced returns with " & ": two
     * variables shown as Name and Index give "Name & Index". With no variables, the resource text
     * FileNamingPreset.NoVariables.Title is used.
     */
    private static String buildPresetName(String filePattern, VariableRegistry variableProvider) {
        List<Variable> variables = variableProvider.findReferenced(filePattern);

        if (variables.size() == 0) {
            return Resources.getText("FileNamingPreset.NoVariables.Title");
        } else {
            return variables.stream()
                    .map(Variable::getDisplayName)
                    .collect(Collectors.joining(" & "));
        }
    }
}

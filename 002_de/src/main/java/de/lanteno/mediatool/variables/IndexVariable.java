/*
 * Formats the item's index plus INDEX_START, zero-padded to INDEX_DIGITS, without grouping. For
 * example, index 4 with the defaults 1 and 3 gives "005", and index 1233 gives "1234", not
 * "1,234".
 */
package de.lanteno.mediatool.variables;

import java.text.NumberFormat;
import java.util.Set;

final class IndexVariable extends Variable {

    IndexVariable(String key, String label, String description, Set contexts, Set requires) {
        super(key, label, description, contexts, requires);
    }

    @Override
    public Object evaluate(EvaluationContext context) {

        Integer indexDigits = (Integer) context.getValue(VariableDefinition.INDEX_DIGITS)
                .orElseGet(VariableDefinition.INDEX_DIGITS::getDefaultValue);
        Integer indexStart = (Integer) context.getValue(VariableDefinition.INDEX_START)
                .orElseGet(VariableDefinition.INDEX_START::getDefaultValue);

        NumberFormat formatter = NumberFormat.getIntegerInstance();
        formatter.setMinimumIntegerDigits(indexDigits);
        formatter.setGroupingUsed(false);
        // The digit count is only a minimum, so a longer number is never cut.
        return formatter.format(context.getIndex() + indexStart);
    }
}

/*
 * Describes a delivery-folder choice as an ordered list of variables. describe joins their labels
 * with " + " after a localized prefix. folderName joins their evaluated values with "-".
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.mediatool.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class DeliveryFolderOption {

    private List<Variable> parts = new ArrayList<>();

    public DeliveryFolderOption(Variable<?>... parts) {
        Collections.addAll(this.parts, parts);
    }

    public String describe() {
        return new StringJoiner(" ")
            .add(Resources.getText("DeliverToEndpointDialog.DeliveryFolderOption.From"))
            .add(parts.stream()
                .map(Variable::getLabel)
                .collect(Collectors.joining(" + ")))
            .toString();
    }

    public String folderName() {
        // For a title of "Promo" followed by a date variable, the result is "Promo-" followed by
        // the date in yyyy-MM-dd-HHmmss form.
        return parts.stream()
            .map(Variable::evaluate)
            .collect(Collectors.joining("-"));
    }
}

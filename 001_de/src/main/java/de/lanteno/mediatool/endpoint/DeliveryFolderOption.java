/*
 * Combines one or more folder variables into a selectable choice: a label that names the
 * variables, and a folder name built from their formatted values in constructor order.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.mediatool.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class DeliveryFolderOption {

    private List<DeliveryFolderVariable> options = new ArrayList<>();

    public DeliveryFolderOption(DeliveryFolderVariable... options) {
        Collections.addAll(this.options, options);
    }

    public String describe() {
        return new StringJoiner(" ")
                .add(Resources.getText("DeliverToEndpointDialog.DeliveryFolderOption.From"))
                .add(options.stream().map(DeliveryFolderVariable::getName).collect(Collectors.joining(" + ")))
                .toString();
    }

    /**
     * For example, the values Promo and a timestamp give Promo-<timestamp>, while a single
     * variable gives just its own value.
     */
    public String getFolderName() {
        return options.stream()
                .map(DeliveryFolderVariable::getFormattedValue)
                .collect(Collectors.joining("-"));
    }

}

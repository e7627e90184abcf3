/*
 * Defines the last stage of a step-wise dialog builder, reached after owner, title and content are
 * given: each setter returns the builder so optional settings can be chained in any order, and
 * build turns the collected settings into a SuppliedDialog.
 */
package de.lanteno.swing.builder;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Final step of the dialog builder: optional settings and creation of the dialog.
 */
public interface DialogBuilder<R> {

    DialogBuilder<R> addOption(DialogOption option);

    DialogBuilder<R> setModality(Dialog.ModalityType modality);

    DialogBuilder<R> setMessage(String message);

    DialogBuilder<R> setSubtitle(String subtitle);

    DialogBuilder<R> setFooter(ResultCallback footer);

    DialogBuilder<R> setResultSupplier(Supplier<R> footer);

    DialogBuilder<R> setConfigurer(Consumer<BaseDialog<R>> callback);

    DialogBuilder<R> setCallback(WritableDialogEnablement callback);

    DialogBuilder<R> setMinimumSize(Dimension dimension);

    SuppliedDialog<R> build();
}

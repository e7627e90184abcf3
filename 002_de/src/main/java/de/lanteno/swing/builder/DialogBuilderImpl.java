/*
 * Collects dialog settings through chained calls and turns them into a SuppliedDialog in build.
 * The same object serves as every step type: setOwner, setTitle and setParent each return this
 * under a narrower interface, so callers are led through owner, then title, then content before
 * the optional setters and build become reachable. Every setting lives in a field that stays null
 * until set, and build copies only the non-null ones onto the new dialog.
 */
package de.lanteno.swing.builder;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Step builder for a {@link SuppliedDialog}: owner, then title, then content, then optional settings.
 */
public class DialogBuilderImpl<R> implements DialogBuilder<R>, ParentStep<R>, OwnerStep<R>, TitleStep<R> {

    private Window owner;
    private String title;
    /**
     * Options collect in call order and duplicates are kept; the list is never cleared, so each
     * build call sees every option added so far.
     */
    private final List<DialogOption> options = new ArrayList<>();
    private String message;

    private String subtitle;
    private Supplier<Component> parentSupplier;

    private ResultCallback footer;
    private Supplier<R> resultSupplier;
    private Consumer<BaseDialog<R>> configurer;
    private WritableDialogEnablement callback;
    private Dimension minimumSize;

    private Dialog.ModalityType modality;

    /**
     * Package-private, so instances can be created only from within this package.
     */
    DialogBuilderImpl() {
    }

    @Override
    public SuppliedDialog<R> build() {
        // Picks one of four constructors from two questions, whether any option was added and
        // whether a modality was set; for example two options and no modality use the owner, title
        // and options constructor.
        final SuppliedDialog<R> dialog;
        if (options.isEmpty()) {
            if (modality != null) {
                dialog = new SuppliedDialog<>(owner, title, modality);
            } else {
                dialog = new SuppliedDialog<>(owner, title);
            }
        } else {
            if (modality != null) {
                dialog = new SuppliedDialog<>(owner, title, modality, options.toArray(new DialogOption[options.size()]));
            } else {
                dialog = new SuppliedDialog<>(owner, title, options.toArray(new DialogOption[options.size()]));
            }
        }
        // Null fields mean unset and their dialog setters are skipped; the message becomes the OK
        // text and the subtitle the cancel text.
        if (message != null) {
            dialog.setOkText(message);
        }
        if (subtitle != null) {
            dialog.setCancelText(subtitle);
        }
        if (parentSupplier != null) {
            dialog.setContentSupplier(parentSupplier);
        }
        if (footer != null) {
            dialog.setResultCallback(footer);
        }
        if (resultSupplier != null) {
            dialog.setResultSupplier(resultSupplier);
        }
        if (configurer != null) {
            dialog.setOnOk(configurer);
        }
        if (callback != null) {
            dialog.setEnablement(callback);
        }
        if (minimumSize != null) {
            dialog.setMinimumSize(minimumSize);
        }
        // Each call creates a new dialog from the current settings, so the builder can be reused.
        return dialog;
    }

    @Override
    public TitleStep<R> setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    @Override
    public ParentStep<R> setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public DialogBuilder<R> setParent(Supplier<Component> parentSupplier) {
        this.parentSupplier = parentSupplier;
        return this;
    }

    @Override
    public DialogBuilder<R> addOption(DialogOption option) {
        this.options.add(option);
        return this;
    }

    @Override
    public DialogBuilder<R> setModality(Dialog.ModalityType modality) {
        this.modality = modality;
        return this;
    }

    @Override
    public DialogBuilder<R> setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public DialogBuilder<R> setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    @Override
    public DialogBuilder<R> setFooter(ResultCallback footer) {
        this.footer = footer;
        return this;
    }

    @Override
    public DialogBuilder<R> setResultSupplier(Supplier<R> footer) {
        this.resultSupplier = footer;
        return this;
    }

    @Override
    public DialogBuilder<R> setConfigurer(Consumer<BaseDialog<R>> callback) {
        this.configurer = callback;
        return this;
    }

    @Override
    public DialogBuilder<R> setCallback(WritableDialogEnablement callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public DialogBuilder<R> setMinimumSize(Dimension dimension) {
        this.minimumSize = dimension;
        return this;
    }

}

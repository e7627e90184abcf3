/*
 * Holds the observable settings of one rename run: the pattern, the target folder, text
 * replacement, case and whitespace options, and the variable bindings used to expand the pattern.
 * The constructor derives the primary source context and, from it, the starting mode. Several
 * string and flag properties are created only on the first *Property() call, and their getters
 * return the default without creating the property. The function from createNameTransformer reads
 * the settings each time it is applied, so later edits also affect a transformer that already
 * exists.
 */
package de.lanteno.mediatool.rename;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import de.lanteno.d.ObservableLists;
import de.lanteno.content.Folder;
import de.lanteno.mediatool.variables.VariableBinding;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableContexts;
import de.lanteno.mediatool.variables.VariableDefinition;

import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class RenameSettings {

    private RenameMode mode;
    /**
     * Immutable set of contexts; duplicates passed to a constructor collapse to one entry.
     */
    private final Set<VariableContext> sources;
    /**
     * Primary context of sources, fixed at construction; it selects the starting mode.
     */
    private final VariableContext sourceType;

    private StringProperty pattern;
    private StringProperty baseDir;
    private StringProperty replaceOriginal;
    private StringProperty replaceWith;
    private BooleanProperty autocreateDirectories;
    private ObservableList<VariableBinding> variables;
    private ObservableList<VariableBinding> extraVariables;

    private ObjectProperty<CaseMode> caseMode = new SimpleObjectProperty<>(CaseMode.KEEP);
    private BooleanProperty replaceWhitespace = new SimpleBooleanProperty(false);
    private StringProperty whitespaceReplacement = new SimpleStringProperty("_");

    private BooleanProperty keepDirectoryStructure = new SimpleBooleanProperty(false);

    /**
     * Root folder that Renamer uses with keepDirectoryStructure to rebuild the subfolder path
     * under an absolute baseDir.
     */
    private Folder baseFolder;

    /**
     * Plain fields rather than properties, so they cannot be bound or observed.
     */
    private boolean previewMode = false;
    private boolean dryRun = false;

    public RenameSettings(VariableContext... startWith) {
        this(ImmutableSet.copyOf(startWith));
    }

    public RenameSettings(Iterable<VariableContext> startWith) {
        super();
        // An ImmutableSet is reused as it is and any other Iterable is copied; ImmutableSet.copyOf
        // rejects null elements with NullPointerException.
        this.sources = startWith instanceof ImmutableSet
                ? (ImmutableSet<VariableContext>) startWith
                : ImmutableSet.copyOf(startWith);
        this.sourceType = VariableContexts.findPrimary(this.sources);
        // findPrimary must return a non-null context, because a switch on null throws
        // NullPointerException. BATCH_RENAME starts in RENAME_ONLY; every other context starts in
        // CREATE_DERIVATIVES.
        switch (sourceType) {
        case BATCH_RENAME:
            mode = RenameMode.RENAME_ONLY;
            break;
        default:
            mode = RenameMode.CREATE_DERIVATIVES;
            break;
        }

    }

    public Function<String, String> createNameTransformer() {
        // The order is replacement, then case, then whitespace. With replaceOriginal "a.b",
        // replaceWith "$1", UPPER and replacement "_", the name "my a.b  pic" becomes "my $1
        // pic", then "MY $1  PIC", then "MY_$1_PIC". Quoting keeps the dot and the dollar literal,
        // and each run of whitespace becomes one underscore.
        return s -> {
            String result = s;
            // Skipped when the search text is empty, because an empty quoted pattern would match
            // between every pair of characters.
            if (!Strings.isNullOrEmpty(getReplaceOriginal())) {
                result = result.replaceAll(getQuotedReplaceOriginal(), getQuotedReplaceWith());
            }

            // Capitalization
            if (getCaseMode() == CaseMode.UPPER) {
                result = result.toUpperCase();
            }

            if (getCaseMode() == CaseMode.LOWER) {
                result = result.toLowerCase();
            }
            if (isReplaceWhitespace()) {
                // An empty replacement leaves whitespace as it is even when the option is on.
                if (!Strings.isNullOrEmpty(getWhitespaceReplacement())) {
                    result = result.replaceAll("\\s+", Matcher.quoteReplacement(getWhitespaceReplacement()));
                }
            }
            return result;
        };
    }

    /**
     * Renamer.renameAll refuses to run unless this is true; a null pattern and an empty one both
     * count as missing.
     */
    public boolean hasPattern() {
        return !Strings.isNullOrEmpty(getPattern());
    }

    public Set<VariableContext> getSources() {
        return sources;
    }

    public RenameMode getMode() {
        return mode;
    }

    public VariableContext getSourceType() {
        return sourceType;
    }

    /**
     * Package-private, and returns this so calls can be chained.
     */
    RenameSettings setMode(RenameMode mode) {
        this.mode = mode;
        return this;
    }

    public final StringProperty patternProperty() {
        if (pattern == null) {
            pattern = new SimpleStringProperty(this, "pattern", "");
        }
        return pattern;
    }

    public final void setPattern(final String value) {
        patternProperty().set(value);
    }

    public final String getPattern() {
        // The "" default covers only a property that was never created; a value explicitly set to
        // null comes back as null, unlike getBaseDir.
        return pattern == null ? "" : pattern.getValue();
    }

    public final StringProperty baseDirProperty() {
        if (baseDir == null) {
            baseDir = new SimpleStringProperty(this, "baseDir", "");
        }
        return baseDir;
    }

    public final void setBaseDir(final String value) {
        baseDirProperty().set(value);
    }

    public final String getBaseDir() {
        // A missing property and a null value both map to "", which Renamer treats as keeping the
        // current folder.
        return baseDir == null || baseDir.getValue() == null
                ? ""
                : baseDir.getValue();
    }

    public final StringProperty replaceOriginalProperty() {
        if (replaceOriginal == null) {
            replaceOriginal = new SimpleStringProperty(this, "replaceOrig", "");
        }
        return replaceOriginal;
    }

    public final void setReplaceOriginal(final String value) {
        replaceOriginalProperty().set(value);
    }

    /**
     * Pattern.quote makes the search text match literally in replaceAll.
     */
    public final String getQuotedReplaceOriginal() {
        return replaceOriginal == null
                ? ""
                : Pattern.quote(replaceOriginal.getValue());
    }

    public String getReplaceOriginal() {
        return replaceOriginal == null
                ? ""
                : replaceOriginal.get();
    }

    public final StringProperty replaceWithProperty() {
        if (replaceWith == null) {
            replaceWith = new SimpleStringProperty(this, "replaceWith", "");
        }
        return replaceWith;
    }

    public final void setReplaceWith(final String value) {
        replaceWithProperty().set(value);
    }

    /**
     * Matcher.quoteReplacement escapes backslash and dollar, so the replacement text is inserted
     * literally.
     */
    public final String getQuotedReplaceWith() {
        return replaceWith == null
                ? ""
                : Matcher.quoteReplacement(replaceWith.getValue());
    }

    public String getReplaceWith() {
        return replaceWith == null
                ? ""
                : replaceWith.get();
    }

    public final BooleanProperty autocreateDirectoriesProperty() {
        if (autocreateDirectories == null) {
            // Defaults to true, the same value the getter returns when the property was never
            // created.
            autocreateDirectories = new SimpleBooleanProperty(this, "autocreateDirectories", true);
        }
        return autocreateDirectories;
    }

    public final void setAutocreateDirectories(final Boolean value) {
        autocreateDirectoriesProperty().set(value);
    }

    public final Boolean getAutocreateDirectories() {
        return autocreateDirectories == null
                ? true
                : autocreateDirectories.getValue();
    }

    public ObservableList<VariableBinding> getExtraVariables() {
        if (extraVariables == null) {
            // The callback names each binding's property as the observable to track for that
            // element.
            extraVariables = ObservableLists.observableListWithCallback(
                    binding -> new Observable[]{binding.getProperty()});
        }
        return extraVariables;
    }

    public <V> VariableBinding<V> addVariable(VariableDefinition<V> definition) {
        return addVariableWithDefault(definition, null);
    }

    public <V> VariableBinding<V> addVariableWithDefault(VariableDefinition<V> definition, V defaultValue) {
        // Throws before any property is created, so a duplicate leaves the list unchanged.
        ensureUnique(definition);
        Property property;
        // A null default means createProperty is called without one, so null cannot serve as an
        // explicit default.
        if (defaultValue == null) {
            property = VariableBinding.createProperty(definition);
        } else {
            property = VariableBinding.createProperty(definition, defaultValue);
        }
        VariableBinding<V> result = new VariableBinding<>(definition, property);
        getVariables().add(result);
        return result;
    }

    /**
     * The caller's own property becomes the binding's value source, so changes to it are seen when
     * Renamer reads the bindings.
     */
    public <V> VariableBinding<V> addVariableBound(VariableDefinition<V> definition, Property<V> property) {
        ensureUnique(definition);
        VariableBinding<V> result = new VariableBinding<>(definition, property);
        getVariables().add(result);
        return result;
    }

    public ObservableList<VariableBinding> getVariables() {
        if (variables == null) {
            variables = ObservableLists.observableListWithCallback(
                    binding -> new Observable[]{binding.getProperty()});
        }
        return variables;
    }

    private <V> void ensureUnique(VariableDefinition<V> definition) {
        // Only the main variables list is searched. A definition that is also in extraVariables is
        // rejected later, when Renamer's toMap meets the duplicate key.
        if (getVariables().stream().anyMatch(b -> b.getDefinition().equals(definition))) {
            throw new IllegalStateException("Variable for field '" + definition.getName() + "' exists already");
        }
    }

    public CaseMode getCaseMode() {return caseMode.get();}

    public ObjectProperty<CaseMode> caseModeProperty() {return caseMode;}

    public boolean isReplaceWhitespace() {return replaceWhitespace.get();}

    public BooleanProperty replaceWhitespaceProperty() {return replaceWhitespace;}

    public String getWhitespaceReplacement() {return whitespaceReplacement.get();}

    public StringProperty whitespaceReplacementProperty() {return whitespaceReplacement;}

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * Takes effect in Renamer only when baseDir is absolute and a base folder is set.
     */
    public boolean isKeepDirectoryStructure() {return keepDirectoryStructure.get();}

    public BooleanProperty keepDirectoryStructureProperty() {return keepDirectoryStructure;}

    public Folder getBaseFolder() {
        return baseFolder;
    }

    public void setBaseFolder(Folder baseFolder) {
        this.baseFolder = baseFolder;
    }
}

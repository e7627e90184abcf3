/*
 * Mutable settings for one rename run: the contexts it applies to, the mode derived from them, the
 * file-name pattern and a target base directory. They also hold a regex search-and-replace pair, a
 * directory auto-create flag and two lists of variable values. Each JavaFX property is created
 * lazily on the first call to its matching Property method; until then the plain getters return
 * the default, "" or true, without creating it. Renamer reads these settings, merging variables
 * and observables into one value map and applying createReplacer to each generated file name.
 */
package de.lanteno.mediatool.naming;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.function.Function;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import de.lanteno.mediatool.variables.Context;
import de.lanteno.mediatool.variables.ContextUtils;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.mediatool.variables.VariableWithValue;
import de.lanteno.observable.ObservableLists;

public class RenameSettings {

    /**
     * Derived from kind in the constructor; only the package-private setMode can change it
     * afterwards.
     */
    private RenameMode mode;
    private final Set<Context> options;
    private final Context kind;

    private StringProperty pattern;
    private StringProperty baseDir;
    private StringProperty replaceOrig;
    private StringProperty replaceWith;
    private BooleanProperty autocreateDirectories;
    
    private ObservableList<VariableWithValue> variables;
    private ObservableList<VariableWithValue> observables;

    public RenameSettings(Context... options) {
        this(ImmutableSet.copyOf(options));
    }

    public RenameSettings(Iterable<Context> options) {
        // Varargs input arrives as an ImmutableSet and is kept as it is. Any other Iterable is
        // copied, so later changes to it do not reach these settings and duplicates collapse.
        this.options = options instanceof ImmutableSet ? (ImmutableSet<Context>) options : ImmutableSet.copyOf(options);
        this.kind = ContextUtils.primaryContext(this.options);

        // Switching on a null enum throws NullPointerException, so primaryContext must return a
        // Context. Example: a BATCH_RENAME kind gives RENAME_ONLY, and any other kind gives
        // CREATE_DERIVATIVES.
        switch (kind) {
            case BATCH_RENAME:
                mode = RenameMode.RENAME_ONLY;
                break;
            default:
                mode = RenameMode.CREATE_DERIVATIVES;
        }
    }

    public Function<String, String> createReplacer() {
        // Emptiness is checked only once, here: a replacer created while replaceOrig is empty
        // stays the identity even if replaceOrig is set later.
        if (Strings.isNullOrEmpty(getReplaceOrig())) {
            return s -> s;
        }
        // Both values are read on each call. replaceAll treats replaceOrig as a regex and
        // replaceWith as a replacement string in which $ and backslash are special. Example: "_"
        // with "-" turns a_b_c into a-b-c, while "." with "" erases the whole name.
        return s -> s.replaceAll(getReplaceOrig(), getReplaceWith());
    }

    public boolean hasPattern() {
        return !Strings.isNullOrEmpty(getPattern());
    }

    public Set<Context> getOptions() {
        return this.options;
    }

    public RenameMode getMode() {
        return this.mode;
    }

    public Context getKind() {
        return this.kind;
    }

    RenameSettings setMode(RenameMode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Created once with an empty default, and the same instance is returned on every later call,
     * so bindings to it stay valid.
     */
    public final StringProperty patternProperty() {
        if (pattern == null) {
            this.pattern = new SimpleStringProperty(this, "pattern", "");
        }
        return pattern;
    }

    public final void setPattern(String pattern) {
        patternProperty().set(pattern);
    }

    /**
     * Returns "" while the property does not exist yet, but a property explicitly set to null
     * yields null; hasPattern copes with both cases.
     */
    public final String getPattern() {
        return pattern == null ? "" : pattern.getValue();
    }

    public final StringProperty baseDirProperty() {
        if (baseDir == null) {
            baseDir = new SimpleStringProperty(this, "baseDir", "");
        }
        return baseDir;
    }

    public final void setBaseDir(String baseDir) {
        baseDirProperty().set(baseDir);
    }

    public final String getBaseDir() {
        return baseDir == null ? "" : baseDir.getValue();
    }

    public final StringProperty replaceOrigProperty() {
        if (replaceOrig == null) {
            replaceOrig = new SimpleStringProperty(this, "replaceOrig", "");
        }
        return replaceOrig;
    }

    public final void setReplaceOrig(String replaceOrig) {
        replaceOrigProperty().set(replaceOrig);
    }

    public final String getReplaceOrig() {
        return replaceOrig == null ? "" : replaceOrig.getValue();
    }

    public final StringProperty replaceWithProperty() {
        if (replaceWith == null) {
            replaceWith = new SimpleStringProperty(this, "replaceWith", "");
        }
        return replaceWith;
    }

    public final void setReplaceWith(String replaceWith) {
        replaceWithProperty().set(replaceWith);
    }

    public final String getReplaceWith() {
        return replaceWith == null ? "" : replaceWith.getValue();
    }

    public final BooleanProperty autocreateDirectoriesProperty() {
        if (autocreateDirectories == null) {
            autocreateDirectories = new SimpleBooleanProperty(this, "autocreateDirectories", true);
        }
        return autocreateDirectories;
    }

    public final void setAutocreateDirectories(Boolean autocreate) {
        autocreateDirectoriesProperty().set(autocreate);
    }

    public final Boolean getAutocreateDirectories() {
        // Defaults to true, matching the default of the lazily created property.
        return autocreateDirectories == null ? true : autocreateDirectories.getValue();
    }

    public ObservableList<VariableWithValue> getObservables() {
        if (observables == null) {
            // The extractor makes the list fire update changes whenever an entry's value property
            // changes. These entries are kept apart from getVariables, and requireUniqueVariable
            // does not check them.
            observables = ObservableLists.<VariableWithValue>emptyListWithExtractor(vww -> new Observable[]{vww.getValueProperty()});
        }
        return observables;
    }
    
    public <V> VariableWithValue<V> addVariable(VariableDefinition<V> variable) {
        return addVariableWithValue(variable, null);
    }

    public <V> VariableWithValue<V> addVariableWithValue(VariableDefinition<V> variable, V value) {
        // Throws IllegalStateException, before anything is created, if an entry with an equal
        // definition is already in the variables list.
        requireUniqueVariable(variable);
        
        Property<V> property;
        // A null value selects createDefaultProperty instead of createProperty, so null cannot be
        // passed here as an explicit value.
        if(value == null) {
            property =  VariableWithValue.createDefaultProperty(variable);
        } else {
            property = VariableWithValue.createProperty(variable, value);
        }
        
        VariableWithValue<V> associatedVariable = new VariableWithValue(variable, property);
        getVariables().add(associatedVariable);
        return associatedVariable;
    }
    
    /**
     * Same uniqueness rule as addVariableWithValue, but the caller supplies the property.
     */
    public <V> VariableWithValue<V> addVariableWithProperty(VariableDefinition<V> variable, Property<V> property) {
        requireUniqueVariable(variable);
        
        VariableWithValue<V> associatedVariable = new VariableWithValue(variable, property);
        getVariables().add(associatedVariable);
        return associatedVariable;
    }
    
    public ObservableList<VariableWithValue> getVariables() {
        if(variables == null) {
            variables = ObservableLists.<VariableWithValue>emptyListWithExtractor(vww -> new Observable[]{vww.getValueProperty()});
        }
        return variables;
    }
    
    private <V> void requireUniqueVariable(VariableDefinition<V> newVariable) {
        // Linear scan using equals on the definition, so each add costs time proportional to the
        // number of variables.
        if(getVariables().stream().anyMatch(vww -> vww.getVariable().equals(newVariable))) {
            throw new IllegalStateException("Variable for field '" + newVariable.getName() + "' exists already");
        }    
    }
}

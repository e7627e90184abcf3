/*
 * Carries per-item evaluation state: the item's index in the run, its SourceItem, and a map of
 * values keyed by VariableDefinition. The map is seeded from initialValues and then extended
 * through put.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.components.SourceItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class EvaluationContext {

    //--- instance attributes ----------------------------------------------------------------------------------------

    /** The item's position/index in current run. */
    private final int index;

    private final SourceItem source;

    private final Map<VariableDefinition<?>, Object> values = new HashMap<>();

    //--- public constructors ----------------------------------------------------------------------------------------

    public EvaluationContext(int index, SourceItem source, Map<VariableDefinition<?>, Object> initialValues) {
        this.index = index;
        this.source = source;
        if(initialValues != null) {
            // Entries are copied into this context's own map, so later changes to initialValues do
            // not reach it; null means the map starts empty.
            this.values.putAll(initialValues);
        }
    }

    public EvaluationContext(int index, SourceItem source) {
        this(index, source, null);
    }

    //--- generic getter and setter for instance attributes ----------------------------------------------------------

    public int getIndex() {
        return index;
    }

    public SourceItem getSource() {
        return source;
    }

    public Map<VariableDefinition<?>, Object> getValues() {
        // Returns the live map, so changes made through it are seen by getValue.
        return values;
    }

    //--- public methods ---------------------------------------------------------------------------------------------

    public <VALUE> void put(VariableDefinition<VALUE> key, VALUE value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <VALUE> Optional<VALUE> getValue(VariableDefinition<VALUE> key) {
        // Empty both when the key is absent and when null was stored; keys match by definition
        // name.
        return (Optional<VALUE>) Optional.ofNullable(values.get(key));
    }
}

/*
 * Base type for name-generation variables: each carries a key, a label, a description, the
 * contexts it applies to and the definitions it requires, and subclasses compute a value in
 * evaluate. Identity is by key alone; VariableRegistry relies on this to reject duplicates and to
 * index variables by key.
 */
package de.lanteno.mediatool.variables;

import com.google.common.collect.ImmutableSet;
import de.lanteno.base.Named2;

import java.util.Set;

/**
 * A variable to be used in item name generation. Each variable provides a function that takes an input and generates
 * a variable value.
 */
public abstract class Variable implements Named2 {

    //--- instance attributes ----------------------------------------------------------------------------------------

    private final String key;

    /**
     * Also returned by getName, so comparators by name see the label.
     */
    private final String label;

    private final String description;

    /**
     * VariableRegistry filters and resolves variables by comparing against this set, so it decides
     * where a variable is offered.
     */
    private final Set<Context> contexts;

    private final Set<VariableDefinition<?>> requiredVariables;

    //--- public constructors ----------------------------------------------------------------------------------------


    public Variable(String key, String label, String description, Set<Context> contexts) {
        this(key, label, description, contexts, ImmutableSet.of());
    }

    public Variable(String key, String label, String description, Set<Context> contexts, Set<VariableDefinition<?>> requiredVariables) {
        this.key = key;
        this.label = label;
        this.description = description;
        // The sets are stored as given, not copied.
        this.contexts = contexts;
        this.requiredVariables = requiredVariables;
    }

    //--- generic getter and setter for instance attributes ----------------------------------------------------------

    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public Set<Context> getContexts() {
        return contexts;
    }

    public Set<VariableDefinition<?>> getRequiredVariables() {
        return requiredVariables;
    }

    //--- public methods ---------------------------------------------------------------------------------------------

    public abstract Object evaluate(EvaluationContext context);

    //--- overridden Object methods ----------------------------------------------------------------------------------

    @Override
    public String toString() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Variable)) {
            return false;
        }
        Variable variable = (Variable) o;
        // allow skipping getter:
        //noinspection SimplifiableIfStatement
        if(!key.equals(variable.key)) {
            return false;
        }
        // Label, description and contexts are ignored: two variables with the same key are equal,
        // in line with hashCode.
        return true;
    }

    @Override
    public int hashCode() {
        // A null key makes hashCode and equals throw NullPointerException.
        return key.hashCode();
    }
}

/*
 * Base of every variable. It holds the name, the display label, the description, the contexts it
 * may be used in and the definition keys it reads, and subclasses supply evaluate to compute a
 * value from an EvaluationContext.
 */
package de.lanteno.mediatool.variables;

import com.google.common.collect.ImmutableSet;

import de.lanteno.base.Named2;

import java.util.Set;
import java.util.stream.Collectors;

public abstract class Variable implements Named2 {
	
	private final String name, label, description;
	private final Set<VariableContext> contexts;
	private final Set<VariableDefinition<? extends Object>> keys;

	public Variable(String name, String label, String description, Set<VariableContext> contexts) {
		// A variable without keys gets an empty immutable key set.
		this(name, label, description, contexts, ImmutableSet.of());
	}
	
	public Variable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super();
		this.name = name;
		this.label = label;
		this.description = description;
		// The sets are stored as passed, not copied, so later changes to a mutable set passed in
		// show through the getters.
		this.contexts = contexts;
		this.keys = keys;
	}
	
	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public String getDisplayName() {
		return label;
	}

	public Set<VariableContext> getContexts() {
		return contexts;
	}

	public Set<VariableDefinition<? extends Object>> getKeys() {
		return keys;
	}

	public abstract Object evaluate(EvaluationContext context);

	@Override
	public String toString() {
		return name;
	}
	
	public String describe() {
		// The contexts print as "ALL" when they include every kind in Variables.ALL_KINDS, and
		// otherwise as their enum names.
		return "Variable: '" + name + "', '" + label + "', '" + description + "', '" + (contexts.containsAll(Variables.ALL_KINDS) ? "ALL" : String.join("', '", contexts.stream().map(Enum::name).collect(Collectors.toList()))) + "'}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Variable))
			return false;
		Variable variable = (Variable) o;
		// Only the name decides equality and the hash code, so a hash set keeps one variable per
		// name whatever the labels or contexts are.
		if (!name.equals(variable.name))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

}

/*
 * Carries what one variable evaluation needs: a position index, the source item, and option values
 * keyed by VariableDefinition. Definitions compare by name alone, so two definitions with the same
 * name share one entry.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.components.SourceItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class EvaluationContext {
  private final int index;
  private final SourceItem source;
  private final Map<VariableDefinition<?>, Object> values = new HashMap<>();

  public EvaluationContext(
      int index,
      SourceItem source,
      Map<VariableDefinition<?>, Object> initialValues) {
    this.index = index;
    this.source = source;
    // A null map is allowed and leaves the values empty; the entries are copied, so later changes
    // to the given map don't reach this context.
    if (initialValues != null) {
      this.values.putAll(initialValues);
    }
  }

  public EvaluationContext(
      int index,
      SourceItem source) {
    this(index, source, null);
  }

  public int getIndex() {
    return index;
  }

  public SourceItem getSource() {
    return source;
  }

  /**
   * Returns the internal map itself, so changes made through it affect later getValue calls.
   */
  public Map<VariableDefinition<?>, Object> getValues() {
    return values;
  }

  public <VALUE> void setValue(VariableDefinition<VALUE> definition, VALUE value) {
    values.put(definition, value);
  }

  public <VALUE> Optional<VALUE> getValue(VariableDefinition<VALUE> definition) {
    // Unchecked cast: a stored value is assumed to match the definition's type. An absent key or a
    // null value gives an empty Optional.
    return Optional.ofNullable((VALUE) values.get(definition));
  }

}

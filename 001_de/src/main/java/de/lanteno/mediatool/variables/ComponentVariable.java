/*
 * Evaluates a variable from the descriptive metadata of the context's source item. The item is
 * adapted to DescriptiveMetaData, the subclass's computeValue turns it into a value, and adjust
 * then post-processes that value with the context. If the adapter yields no metadata, or a
 * MetaDataMissingException is thrown, the result is null instead of a value.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.content.MetaDataMissingException;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.util.Set;

public abstract class ComponentVariable extends Variable {
  public ComponentVariable( String name, String label, String description, Set<VariableContext> contexts ) {
    super(name, label, description, contexts);
  }

  public ComponentVariable( String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> definitions ) {
    super(name, label, description, contexts, definitions );
  }

  @Override
  public Object evaluate(final EvaluationContext context) {
    try {
      SourceItem source = context.getSource();
      DescriptiveMetaData metaData = source.getItem().adaptTo(DescriptiveMetaData.class);
      if (metaData == null) {
        return null; // note that we are not logging a warning here
      } else {
        Object value = computeValue(metaData);
        return adjust(value, context);
      }
    } catch ( MetaDataMissingException e ) {
      return null;
    }
  }

  protected abstract Object computeValue(DescriptiveMetaData metaData);

  /**
   * Hook for subclasses that need the evaluation context to reshape the computed value; by default
   * the value passes through unchanged, including null.
   */
  protected Object adjust( Object value, EvaluationContext context ) {
    return value;
  }
}

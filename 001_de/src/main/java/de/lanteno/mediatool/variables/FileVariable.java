/*
 * Evaluates a variable from the local file behind the context's source item. The item is cast to
 * IoSource and converted to a File by FileUtils, and that File goes with the context to the
 * subclass's computeValue. When no File can be obtained, the result is null and computeValue is
 * not called.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.util.Set;

public abstract class FileVariable extends Variable {
  public FileVariable( String name, String label, String description, Set<VariableContext> contexts ) {
    super(name, label, description, contexts);
  }

  public FileVariable( String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> definitions ) {
    super(name, label, description, contexts, definitions );
  }

  @Override
  public Object evaluate(EvaluationContext context ) {
    RegularFile item = context.getSource().getItem();
    File file = FileUtils.fromContent((IoSource) item);
    if (file != null) {
      return computeValue(file, context);
    } else {
      return null;
    }
  }

  protected abstract Object computeValue(File file, EvaluationContext context);
}

/*
 * Base for variables read from the source's MediaItem: evaluate looks that item up and hands it to
 * extractComponent. A missing item or an UnavailableException becomes null.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.model.UnavailableException;

import java.util.Set;

public abstract class ComponentVariable extends Variable {


    //--- public constructors ----------------------------------------------------------------------------------------


    public ComponentVariable(String name, String label, String description, Set<Context> contexts) {
        super(name, label, description, contexts);
    }

    public ComponentVariable(String name, String label, String description, Set<Context> contexts, Set<VariableDefinition<?>> requiredVariables) {
        super(name, label, description, contexts, requiredVariables);
    }

    //--- public methods ---------------------------------------------------------------------------------------------

    @Override
    public Object evaluate(EvaluationContext context) {
        try {
            final MediaItem item = context.getSource().getItem().lookup(MediaItem.class);
            if(item == null) {
                return null;
            }
            else {
                return extractComponent(item);
            }
        }
        catch(UnavailableException e) {
            // Null here is not an error: VariableLoader replaces a null result with an empty
            // string.
            return null;
        }
    }

    /**
     * Called only with a non-null MediaItem; it may itself return null.
     */
    protected abstract Object extractComponent(MediaItem item);
}

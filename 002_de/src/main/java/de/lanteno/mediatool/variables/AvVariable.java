package de.lanteno.mediatool.variables;

import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.model.UnavailableException;

import java.util.Set;

/**
 * Base for variables read from the item's MediaContainer. Subclasses implement only extractAv.
 */
public abstract class AvVariable extends Variable {

    //--- public constructors ----------------------------------------------------------------------------------------

    public AvVariable(String key, String label, String description, Set<Context> contexts) {
        super(key, label, description, contexts);
    }

    public AvVariable(String key, String label, String description, Set<Context> contexts, Set<VariableDefinition<?>> requiredVariables) {
        super(key, label, description, contexts, requiredVariables);
    }

    //--- public methods ---------------------------------------------------------------------------------------------

    @Override
    public Object evaluate(EvaluationContext context) {
        // Missing metadata gives null, whether there is no container or an UnavailableException.
        // VariableLoader turns that null into an empty string, so the whole name does not fail.
        try {
            final MediaContainer container = context.getSource().getItem().adaptTo(MediaContainer.class);
            if(container == null) {
                return null;
            }
            else {
                return extractAv(container);
            }
        }
        catch(UnavailableException e) {
            return null;
        }
    }

    //--- protected methods ------------------------------------------------------------------------------------------

    /**
     * Extract the media information of interest.
     *
     * @param container
     *     the media object to read the information from
     * @return the media information to be used in renaming
     */
    protected abstract Object extractAv(MediaContainer container);
}

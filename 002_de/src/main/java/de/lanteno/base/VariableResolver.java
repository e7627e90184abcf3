/*
 * Resolves a variable name as another key of the owning Messages, so variable values are
 * interpolated in turn.
 */
package de.lanteno.base;

import com.google.common.base.Function;

class VariableResolver implements Function<String, Object> {

    final Messages messages;

    VariableResolver(Messages messages) {
        this.messages = messages;
    }

    public Object lookup(String name) {
        Messages.log.trace("Resolving variable <{}>", name);
        return messages.resolve(name);
    }

    public Object apply(final String key) {
        return lookup(key);
    }
}

/*
 * Criterion whose query, *:*, matches every document.
 */
package de.lanteno.media.components.index;

class MatchAllQuery extends Criterion {
    
    @Override
    public String toQuery() {
        return "*:*";
    }
    
}

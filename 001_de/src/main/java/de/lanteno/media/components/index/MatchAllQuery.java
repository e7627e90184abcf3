package de.lanteno.media.components.index;

/**
 * "*:*" is the Solr syntax that matches every document.
 */
class MatchAllQuery extends Query {
    
    @Override
    public String toQueryString() {
        return "*:*";
    }
    
}

/*
 * Holds the parsed custom config. Category elements are kept by name, alongside two string maps of
 * override and default parameters; the loader fills them through the setters once, and callers
 * read them back through the getters.
 */
package de.lanteno.media.components.config;

import java.util.Map;

import org.jdom2.Element;

/**
 * Data holder for the custom configuration file.
 */
public class CustomConfigData
{
    private Map<String, Element> categories;
    private Map<String, String> overrides;
    private Map<String, String> defaults;

    public Element getCategory(String name)
    {
        // Returns null when no category has this name.
        return categories.get(name);
    }

    public Map<String, String> getOverrides()
    {
        return overrides;
    }

    public Map<String, String> getDefaults()
    {
        return defaults;
    }

    public void setCategories(Map<String, Element> categories)
    {
        this.categories = categories;
    }

    public void setOverrides(Map<String, String> overrides)
    {
        this.overrides = overrides;
    }

    public void setDefaults(Map<String, String> defaults)
    {
        this.defaults = defaults;
    }
}

package de.lanteno.mediatool.filter;

/**
 * Operations of a collapsible section: title, toggle listener, expanded state, and body
 * components passed as plain Object.
 */
public interface ItemListController {

    void setListener(ToggleListener listener);

    void setTitle(String title);

    Object getHeader();

    Object getBody();

    void addComponent(Object component);

    void addComponent(Object component, int index);

    void removeComponent(Object component);

    void removeComponentAt(int index);

    void clearComponents();

    boolean isExpanded();

    void setExpanded(boolean expanded);
}

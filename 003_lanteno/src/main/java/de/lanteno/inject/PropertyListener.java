/*
 * Callback interface that receives a name and value pair wrapped in an immutable Property object.
 */
package de.lanteno.inject;

/**
 * Receives name/value properties.
 */
public interface PropertyListener {

  class Property {

    private final String name;
    private final String value;

    /**
     * Both values are stored as given; null is not rejected.
     */
    public Property(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }
  }

  void onProperty(Property value);
}

package de.lanteno.jni.enums;

/**
 * Holds an enum constant name and an optional preprocessor guard. A null guard means the value is
 * unguarded.
 */
public class EnumValue implements Comparable
{
  private String name;
  private String ifdef;

  private EnumValue(String name, String ifdef)
  {
    this.name = name;
    this.ifdef = ifdef;
  }

  public static EnumValue of(String name)
  {
    return new EnumValue(name,null);
  }

  public static EnumValue of(String name, String ifdef)
  {
    return new EnumValue(name,ifdef);
  }

  public String getName()
  {
    return name;
  }

  public boolean hasIfdef()
  {
    return ifdef != null;
  }

  public String getIfdef()
  {
    return ifdef;
  }

  /**
   * Compares this EnumValue's name to other EnumValue's name in lowercase
   * to be able to have them in matching order on both C and Java sides
   *
   * @param other the EnumValue to be compared.
   * @return a negative integer, zero, or a positive integer as this object's
   *			name is less than, equal to, or greater than the specified object's names.
   */
  public int compareNames(EnumValue other)
  {
    if (other == null)
    {
      throw new NullPointerException();
    }

    // Both names are lowercased, so names that differ only in case compare as equal. For example,
    // "Red" vs "RED" gives 0.
    return this.name.toLowerCase().compareTo(other.name.toLowerCase());
  }

  @Override
  public String toString()
  {
    return "enum value: " +name +", ifdef: " +ifdef;
  }

  @Override
  public int compareTo(Object object)
  {
    // This is a raw Comparable, so a non-EnumValue argument throws ClassCastException.
    return compareNames((EnumValue)object);
  }
}

/*
 * Describes a typed option that variables accept: its name, value class, default, three flags and
 * length hints. The fixed set of options is declared here as constants, and the private
 * constructors make these the only instances. Identity is the name alone, because equals and
 * hashCode ignore every other field. That lets definitions act as map keys in EvaluationContext
 * and as part of VariableBinding equality.
 */
package de.lanteno.mediatool.variables;

import com.google.common.collect.ImmutableSet;

import de.lanteno.media.components.transcode.Preset;

import java.util.Set;

public class VariableDefinition<V> {
  /**
   * Default patterns for dateFormat and timeFormat: year, month and day as eight digits, and hour,
   * minute and second as six.
   */
  private static final String datePattern = "yyyyMMdd";
  private static final String timePattern = "HHmmss";

  public static final VariableDefinition<String> extension =
      new VariableDefinition<>("extension", String.class, "");

  public static final VariableDefinition<Boolean> useDropFrame =
      new VariableDefinition<>("useDropFrame", Boolean.class, false);
  public static final VariableDefinition<Boolean> useZeroBasedTimeCode =
      new VariableDefinition<>("useZeroBasedTimeCode", Boolean.class, false);
  /**
   * The null default makes hasDefaultValue false for this definition.
   */
  public static final VariableDefinition<Preset> transcodingSettings =
      new VariableDefinition<>("transcodingSettings", Preset.class, null);

  /**
   * The positional flags are userInput, configurable and hidden, in that order; here the value is
   * user input and hidden but not configurable, with a length limit of 100.
   */
  public static final VariableDefinition<String> customName =
      new VariableDefinition<>(
          "customName",
          String.class,
          "",
          true,
          false,
          true,
          ImmutableSet.of(VariableLength.MEDIUM),
          100);

  /**
   * Default of 3 digits. Unlike indexStart, this definition is marked hidden.
   */
  public static final VariableDefinition<Integer> indexDigits =
      new VariableDefinition<>(
          "indexDigits", Integer.class, 3, true, true, true, ImmutableSet.of(VariableLength.SHORT), 10);
  public static final VariableDefinition<Integer> indexStart =
      new VariableDefinition<>(
          "indexStart", Integer.class, 1, true, true, false, ImmutableSet.of(VariableLength.SHORT), 10);
  /**
   * The only definition whose sizes include RESETTABLE, alongside SHORT; it is user input but
   * neither configurable nor hidden.
   */
  public static final VariableDefinition<Integer> globalIndex =
      new VariableDefinition<>(
          "globalIndex",
          Integer.class,
          1,
          true,
          false,
          false,
          ImmutableSet.of(VariableLength.SHORT, VariableLength.RESETTABLE),
          10);
  /**
   * Both separator and tagsSeparator use a max length of -1, where the other definitions use 0 or
   * a positive limit.
   */
  public static final VariableDefinition<String> separator =
      new VariableDefinition<>(
          "separator", String.class, "-", true, true, true, ImmutableSet.of(VariableLength.SHORT), -1);
  /**
   * FormattedDateVariable falls back to this default pattern when a context holds no dateFormat
   * value.
   */
  public static final VariableDefinition<String> dateFormat =
      new VariableDefinition<>(
          "dateFormat",
          String.class,
          datePattern,
          true,
          true,
          true,
          ImmutableSet.of(VariableLength.MEDIUM),
          0);
  public static final VariableDefinition<String> timeFormat =
      new VariableDefinition<>(
          "timeFormat",
          String.class,
          timePattern,
          true,
          true,
          true,
          ImmutableSet.of(VariableLength.MEDIUM),
          0);
  public static final VariableDefinition<Integer> folderLevels =
      new VariableDefinition<>(
          "folderLevels", Integer.class, 1, true, true, true, ImmutableSet.of(VariableLength.SHORT), 0);

  public static final VariableDefinition<String> tagsSeparator =
      new VariableDefinition<>(
          "tagsSeparator", String.class, "-", true, true, true, ImmutableSet.of(VariableLength.SHORT), -1);

  private final String name;
  private final Class<V> valueClass;
  private final V defaultValue;
  private final boolean userInput;
  private final boolean configurable;
  private final boolean hidden;
  private final Set<VariableLength> sizes;
  private final int maxLength;

  private VariableDefinition(
      String name,
      Class<V> valueClass,
      V defaultValue,
      boolean userInput,
      boolean configurable,
      boolean hidden,
      Set<VariableLength> sizes,
      int maxLength) {
    this.name = name;
    this.valueClass = valueClass;
    this.defaultValue = defaultValue;
    this.userInput = userInput;
    this.configurable = configurable;
    this.hidden = hidden;
    this.sizes = sizes;
    this.maxLength = maxLength;
  }

  /**
   * Shorthand for internal options: not user input, not configurable, not hidden, size UNDEFINED
   * and max length 0.
   */
  private VariableDefinition(String name, Class<V> valueClass, V defaultValue) {
    this(name, valueClass, defaultValue, false, false, false, ImmutableSet.of(VariableLength.UNDEFINED), 0);
  }

  public String getName() {
    return name;
  }

  public Class<V> getValueClass() {
    return valueClass;
  }

  public V getDefaultValue() {
    return defaultValue;
  }

  public boolean isUserInput() {
    return userInput;
  }

  public boolean isConfigurable() {
    return configurable;
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean hasDefaultValue() {
    return defaultValue != null;
  }

  public Set<VariableLength> getSizes() {
    return sizes;
  }

  public int getMaxLength() {
    return maxLength;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof VariableDefinition)) return false;

    VariableDefinition other = (VariableDefinition) obj;
    // Only the name is compared, so definitions with equal names but different value classes are
    // equal.
    return name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return "VariableValue{"
        + "name="
        + '\''
        + name
        + '\''
        + ", valueClass="
        + valueClass
        + ", isUserInput="
        + userInput
        + ", defaultValue="
        + defaultValue
        + '}';
  }
}

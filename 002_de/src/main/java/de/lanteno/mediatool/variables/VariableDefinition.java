/*
 * Typed descriptors for values that variables read from an EvaluationContext or that users enter.
 * Each names a value, its class and default, whether it is user input and persistent, and its
 * input length and maximum length. Equality and hashing use the name only, which lets a definition
 * serve as a map key in EvaluationContext.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.components.options.TranscodingPreset;

public class VariableDefinition<V> {

    //--- constants --------------------------------------------------------------------------------------------------

    private static final String DATE_PATTERN = "yyyyMMdd";

    //--- static fields ----------------------------------------------------------------------------------------------

    public static final VariableDefinition<String> EXTENSION = new VariableDefinition<>("extension", String.class, "");

    /**
     * Not user input and not persistent, like every definition built with the three-argument
     * constructor.
     */
    public static final VariableDefinition<Boolean> USE_DROP_FRAME = new VariableDefinition<>("useDropFrame", Boolean.class, false);

    public static final VariableDefinition<TranscodingPreset> TRANSCODING_SETTINGS = new VariableDefinition<>("transcodingSettings", TranscodingPreset.class, null);

    /**
     * User input but not persistent, with a medium input field and maxLength 100.
     */
    public static final VariableDefinition<String> CUSTOM_NAME = new VariableDefinition<>("customName", String.class, "", true, false, InputLength.MEDIUM, 100);

    /**
     * Read by IndexVariable as the minimum digit count for the index; default 3.
     */
    public static final VariableDefinition<Integer> INDEX_DIGITS = new VariableDefinition<>("indexDigits", Integer.class, 3, true, true, InputLength.SHORT, 10);

    /**
     * Added by IndexVariable to the context's index; with the default 1, index 0 becomes 1.
     */
    public static final VariableDefinition<Integer> INDEX_START = new VariableDefinition<>("indexStart", Integer.class, 1, true, true, InputLength.SHORT, 10);

    /**
     * Stores maxLength -1, while DATE_FORMAT stores 0; the code here only keeps and returns the
     * number.
     */
    public static final VariableDefinition<String> SEPARATOR = new VariableDefinition<>("separator", String.class, "-", true, true, InputLength.SHORT, -1);

    public static final VariableDefinition<String> DATE_FORMAT = new VariableDefinition<>("dateFormat", String.class, DATE_PATTERN, true, true, InputLength.MEDIUM, 0);

    //--- instance attributes ----------------------------------------------------------------------------------------

    private final String name;

    private final Class<V> valueClass;

    private final V defaultValue;

    private final boolean userInput;

    private final boolean persistent;

    private final InputLength inputLength;

    /**
     * Passed through to callers unchanged; nothing here checks input against it.
     */
    private final int maxLength;

    //--- public constructors ----------------------------------------------------------------------------------------

    private VariableDefinition(String name, Class<V> valueClass, V defaultValue, boolean userInput, boolean persistent, InputLength inputLength, int maxLength) {
        this.name = name;
        this.valueClass = valueClass;
        this.defaultValue = defaultValue;
        this.userInput = userInput;
        this.persistent = persistent;
        this.inputLength = inputLength;
        this.maxLength = maxLength;
    }

    private VariableDefinition(String name, Class<V> valueClass, V defaultValue) {
        // Defaults for non-input definitions: not user input, not persistent,
        // InputLength.UNDEFINED and maxLength 0.
        this(name, valueClass, defaultValue, false, false, InputLength.UNDEFINED, 0);
    }

    //--- generic getter and setter for instance attributes ----------------------------------------------------------

    public String getName() {
        return name;
    }

    /**
     * Decides which property VariableWithValue.createProperty builds. Only String and Integer are
     * supported there, so the Boolean and TranscodingPreset definitions throw.
     */
    public Class<V> getValueClass() {
        return valueClass;
    }

    public V getDefaultValue() {
        return defaultValue;
    }

    public boolean isUserInput() {
        return userInput;
    }

    public boolean isPersistent() {
        return persistent;
    }

    //--- public methods ---------------------------------------------------------------------------------------------

    public boolean hasDefaultValue() {
        // Among the constants, only TRANSCODING_SETTINGS returns false, since it alone has a null
        // default.
        return defaultValue != null;
    }

    public InputLength getInputLength() {
        return inputLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    //--- overridden Object methods ----------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof VariableDefinition)) {
            return false;
        }
        final VariableDefinition<?> that = (VariableDefinition<?>) o;
        // allow skipping getter:
        //noinspection SimplifiableIfStatement
        if(!name.equals(that.name)) {
            return false;
        }
        // Class, default and other fields are ignored, so two definitions with one name collide as
        // map keys.
        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // Lists the name, value class, user-input flag and default; persistence and lengths are
        // left out.
        final StringBuilder sb = new StringBuilder("VariableValue{");
        sb.append("name='").append(name).append('\'');
        sb.append(", valueClass=").append(valueClass);
        sb.append(", isUserInput=").append(userInput);
        sb.append(", defaultValue=").append(defaultValue);
        sb.append('}');
        return sb.toString();
    }
}

package de.lanteno.mediatool.variables;

/**
 * Input length class of a VariableDefinition. The short constructor sets UNDEFINED.
 */
public enum InputLength {
    /** Input length not defined. */
    UNDEFINED,
    SHORT,
    MEDIUM,
    LONG,
    /** Multi-line text */
    MULTILINE;
}

package de.lanteno.base;

/**
 * An object that finishes its set-up once its injected fields are set: the composite factory calls initialize() after
 * injecting them.
 */
public interface Initializable {

    void initialize();
}

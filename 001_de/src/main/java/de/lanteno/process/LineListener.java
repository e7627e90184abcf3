package de.lanteno.process;

/**
 * Receives the output of a process line by line, as the reader thread reads it.
 */
public interface LineListener {

    void lineAvailable(String line);
}

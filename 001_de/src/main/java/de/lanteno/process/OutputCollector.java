package de.lanteno.process;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a process's output lines; toString() gives them joined by line breaks.
 */
public class OutputCollector implements LineListener {

    private final List<String> lines = new ArrayList<>();

    @Override
    public synchronized void lineAvailable(String line) {
        lines.add(line);
    }

    @Override
    public synchronized String toString() {
        return String.join("\n", lines);
    }
}

/*
 * Renders a rename pattern for a real file through the registry's resolver and
 * Templates.replaceVariables, and checks the resulting name. For clip01.mov the pattern gives
 * clip01, the separator, copy and mov, which is expected as clip01-copy.mov.
 */
package de.lanteno.mediatool.variables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.base.Templates;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.util.FunctionAdapters;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariableRegistryTest {

    /**
     * JUnit injects a fresh temporary directory into this field before each test.
     */
    @TempDir
    Path dir;

    @Test
    void rendersANamingPatternForAFile() throws Exception {
        File file = Files.createFile(dir.resolve("clip01.mov")).toFile();
        VariableRegistry registry = new VariableRegistry();
        registry.run();
        // The resolver the rename job builds: variables of the batch-rename context, one item's context.
        Function<String, Object> resolver = registry.createResolver(EnumSet.of(VariableContext.BATCH_RENAME),
                () -> new EvaluationContext(0, SourceItem.of(FileUtils.toItem(file))));

        // The resolver is adapted to a Guava Function for replaceVariables.
        String name = Templates.replaceVariables("${basename}${separator}copy.${extension}",
                FunctionAdapters.toGuavaFunction(resolver), false);

        assertEquals("clip01-copy.mov", name);
    }
}

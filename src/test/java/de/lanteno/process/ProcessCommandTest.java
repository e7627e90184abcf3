/*
 * Submits a command that would sleep for 30 seconds, waits for it to start a process, and cancels
 * the run with interruption. Both the executor and the process must then end within five seconds
 * each.
 */
package de.lanteno.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A command whose run is cancelled ends its process.
 */
class ProcessCommandTest {

    @Test
    void cancelledRunEndsItsProcess() throws Exception {
        ProcessCommand command = new ProcessCommand("sleep", "30");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> run = executor.submit(command);
        // Polls up to 250 times 20 ms, about five seconds, until the process field is set.
        for (int i = 0; i < 250 && command.process == null; i++) {
            Thread.sleep(20);
        }
        run.cancel(true);
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(command.process.waitFor(5, TimeUnit.SECONDS));
    }
}

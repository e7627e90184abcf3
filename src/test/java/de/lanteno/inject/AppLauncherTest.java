/*
 * Tests Container2 and AppLauncher with small static helper classes. Task stores itself in the
 * static field ran when it is run, and Eager and Lazy count their own constructions in static
 * counters. The tests cover injection into methods whose parameters carry a qualifier, launching a
 * Launchable with module bindings, and the point at which singleton and indexed bindings are first
 * built.
 */
package de.lanteno.inject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.common.base.Suppliers;

import de.lanteno.inject.launch.Launchable;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;

/**
 * The command-line start: AppLauncher builds a container from the modules and runs the Launchable.
 */
class AppLauncherTest {

    /**
     * Task.run sets this field so the launch test can reach the launched instance afterwards,
     * since the launcher creates that instance itself.
     */
    static Task ran;
    static final AtomicInteger eagerCreated = new AtomicInteger();
    static final AtomicInteger lazyCreated = new AtomicInteger();

    public static class Task extends Launchable {
        @Inject
        String argument;

        @Override
        public void run() {
            ran = this;
        }
    }

    public static class Eager {
        public Eager() {
            eagerCreated.incrementAndGet();
        }
    }

    public static class Lazy {
        public Lazy() {
            lazyCreated.incrementAndGet();
        }
    }

    public static class TwoSetters {
        String first;
        String second;

        void setFirst(@Secondary String value) {
            first = value;
        }

        void setSecond(@Secondary String value) {
            second = value;
        }
    }

    @Test
    void everyMethodWithQualifiedParametersIsInjected() {
        Container2 container = new Container2().addModule(b -> b.bind(String.class, Suppliers.ofInstance("clip")));

        TwoSetters instance = container.getInstance(TwoSetters.class);

        assertEquals("clip", instance.first);
        assertEquals("clip", instance.second);
    }

    @Test
    void launchRunsTheTaskWithItsBindingsInjected() {
        AppLauncher.launch(Task.class, b -> b.bind(String.class, Suppliers.ofInstance("transcode")));

        assertEquals("transcode", ran.argument);
        // The launched task's injector hands back the same task instance for Launchable.
        assertSame(ran, ran.getInjector().getInstance(Launchable.class));
    }

    @Test
    void singletonBindingsAreCreatedWhenTheContainerRunsAndIndexedOnesAtFirstLookup() {
        Container2 container = new Container2().addModule(b -> {
            b.bind(Eager.class).singleton();
            b.bind(Lazy.class).index();
        });
        // The counters are static and shared across tests, so they are zeroed just before this
        // container runs.
        eagerCreated.set(0);
        lazyCreated.set(0);

        container.run();

        assertEquals(1, eagerCreated.get());
        assertEquals(0, lazyCreated.get());
        Lazy lazy = container.getInstance(Lazy.class);
        // The second lookup returns the same instance and the counter stays at 1, so an indexed
        // binding is created once and then reused.
        assertSame(lazy, container.getInstance(Lazy.class));
        assertEquals(1, lazyCreated.get());
    }
}

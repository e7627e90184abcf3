/*
 * Collects the bindings one module declares, in declaration order, and after index() answers
 * lookups by Key. Container2 iterates the list to build eager singletons and uses find for
 * resolution.
 */
package de.lanteno.inject;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bindings2  implements Iterable<Binding2> {

    private List<Binding2> bindingList = new ArrayList<>();
    private Map<Key, Binding2> bindingMap = new LinkedHashMap<>();

    Bindings2() {
    }

    public final <T> Binding2 bind(Class<T> type, Supplier<? extends T> supplier) {
        Binding2 b = new Binding2(new Key(type), supplier);
        bindingList.add(b);
        return b;
    }

    public final <T> Binding2 bind(Class<T> type, Class<? extends T> impl) {
        Binding2 b = new Binding2(new Key(type), impl);
        bindingList.add(b);
        return b;
    }

    public final <T> Binding2 bind(Class<T> type) {
        // Binds a concrete class to itself.
        Preconditions.checkArgument(!type.isInterface());
        return bind(type, type);
    }

    /**
     * Returns null before index() has run.
     */
    Binding2 find(Key key) {
        return bindingMap.get(key);
    }

    /**
     * Must run after the module has finished binding and naming. For duplicate keys the later
     * binding wins in the map, while the list keeps both.
     */
    void index() {
        for (Binding2 b : bindingList) {
            bindingMap.put(b.key, b);
        }
    }

    @Override
    public Iterator<Binding2> iterator() {
        return bindingList.iterator();
    }
}

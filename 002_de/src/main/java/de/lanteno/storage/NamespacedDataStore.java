/*
 * Wraps another DataStore so that its keys live under one namespace, and keeps no entries of its
 * own. Each typed get, put, putDefault and remove call forwards to the wrapped store with the key
 * prefixed, so namespace app and key size become app.size. getAll and clear cannot name single
 * keys, so they fetch the wrapped store's full map and filter its keys by the prefix. Views nest,
 * because namespace() wraps this view and not the underlying store.
 */
package de.lanteno.storage;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.base.LineSeparators;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamespacedDataStore implements DataStore {
    private final String namespace;
    /**
     * The trailing dot keeps namespaces apart by name: prefix a. does not match a key such as
     * ab.x, so namespaces a and ab never see each other's entries.
     */
    private final String prefix;
    private final DataStore store;
    private Logger logger = LoggerFactory.getLogger(NamespacedDataStore.class.getName());

    /**
     * Preconditions.checkNotNull rejects a null store, and Checks.checkNotNullOrEmpty guards the
     * namespace; both run before any field is set.
     */
    NamespacedDataStore(DataStore store, String namespace) {
        Preconditions.checkNotNull(store);
        Checks.checkNotNullOrEmpty(namespace, "empty namespace not allowed");
        logger.debug("instantiating data store wrapper with namespace "+namespace);
        this.store = store;
        this.namespace = namespace;
        this.prefix = namespace + ".";
    }

    @Override
    public boolean getBoolean(String k) {
        return store.getBoolean(prefix + k);
    }

    @Override
    public double getDouble(String k) {
        return store.getDouble(prefix + k);
    }

    @Override
    public float getFloat(String k) {
        return store.getFloat(prefix + k);
    }

    @Override
    public int getInt(String k) {
        return store.getInt(prefix + k);
    }

    @Override
    public int[] getIntArray(String k) {
        return store.getIntArray(prefix + k);
    }

    @Override
    public long getLong(String k) {
        return store.getLong(prefix + k);
    }

    @Override
    public long[] getLongArray(String k) {
        return store.getLongArray(prefix + k);
    }

    @Override
    public DataStore namespace(String namespace) {
        // Wraps this view, so the prefixes stack: namespace b on view a forwards key k as b.k to
        // this view, which forwards it as a.b.k.
        return new NamespacedDataStore(this, namespace);
    }

    @Override
    public String getString(String k) {
        return store.getString(prefix + k);
    }

    @Override
    public String[] getStringArray(String k) {
        return store.getStringArray(prefix + k);
    }

    @Override
    public void putBoolean(String k, boolean v) {
        store.putBoolean(prefix + k, v);
    }

    @Override
    public void putDouble(String k, double v) {
        store.putDouble(prefix + k, v);
    }

    @Override
    public void putFloat(String k, float v) {
        store.putFloat(prefix + k, v);
    }

    @Override
    public void putInt(String k, int v) {
        store.putInt(prefix + k, v);
    }

    @Override
    public void putIntArray(String k, int[] v) {
        store.putIntArray(prefix + k, v);
    }

    @Override
    public void putLong(String k, long v) {
        store.putLong(prefix + k, v);
    }

    @Override
    public void putLongArray(String k, long[] v) {
        store.putLongArray(prefix + k, v);
    }

    @Override
    public void putString(String k, String v) {
        store.putString(prefix + k, v);
    }

    @Override
    public void putStringArray(String k, String[] v) {
        store.putStringArray(prefix + k, v);
    }

    @Override
    public void putDefaultString(String k, String v) {
        store.putDefaultString(prefix + k, v);
    }

    @Override
    public void putDefaultStringArray(String k, String[] v) {
        store.putDefaultStringArray(prefix + k, v);
    }

    @Override
    public void putDefaultInt(String k, int v) {
        store.putDefaultInt(prefix + k, v);
    }

    @Override
    public void putDefaultIntArray(String k, int[] v) {
        store.putDefaultIntArray(prefix + k, v);
    }

    @Override
    public void putDefaultLong(String k, long v) {
        store.putDefaultLong(prefix + k, v);
    }

    @Override
    public void putDefaultLongArray(String k, long[] v) {
        store.putDefaultLongArray(prefix + k, v);
    }

    @Override
    public void putFloatArray(String k, float[] v) {
        store.putFloatArray(prefix + k, v);
    }

    @Override
    public void putDefaultDouble(String k, double v) {
        store.putDefaultDouble(prefix + k, v);
    }

    @Override
    public void putDefaultBoolean(String k, boolean v) {
        store.putDefaultBoolean(prefix + k, v);
    }

    @Override
    public Map<String, Object> getAll() {
        // A LinkedHashMap keeps the shortened keys in the order the wrapped store's map yields
        // them.
        Map<String, Object> namespaceEntries = new LinkedHashMap<>();

        Map<String, Object> all = store.getAll();
        for (String key : new LinkedHashSet<>(all.keySet())) {
            if (key.startsWith(prefix)) {
                // Each matching key is passed to LineSeparators.stripPrefix with the prefix before
                // it is stored, e.g. app.size under namespace app becomes size, the same short key
                // callers pass to the getters.
                namespaceEntries.put(LineSeparators.stripPrefix(key, prefix), all.get(key));
            }
        }

        return namespaceEntries;
    }

    @Override
    public void clear() {
        // The keys are copied before the loop, so the removals made by store.remove cannot change
        // the set being iterated.
        Set<String> entries = new HashSet<>(store.getAll().keySet());
        for (String entry : entries) {
            if (entry.startsWith(prefix)) {
                // Only keys under this namespace are removed; entries of other namespaces and
                // unprefixed keys in the wrapped store remain.
                store.remove(entry);
            }
        }
    }

    @Override
    public void remove(String k) {
        // Only remove checks its key for null. In the other methods a null key is concatenated as
        // the text null after the prefix.
        Preconditions.checkNotNull(k);
        store.remove(prefix + k);
    }

    @Override
    public Map<String, String> getStringMap(String k) {
        return store.getStringMap(prefix + k);
    }

    @Override
    public void putStringMap(String k, Map<String, String> m) {
        store.putStringMap(prefix + k, m);
    }

    @Override
    public void putDefaultStringMap(String k, Map<String, String> m) {
        store.putDefaultStringMap(prefix + k, m);
    }
}

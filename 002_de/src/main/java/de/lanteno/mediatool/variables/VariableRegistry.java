/*
 * Holds the registered variables in a key-unique set and serves them: lookups by key, filters by
 * context, the variables a template references through ${key} or ${key:...} placeholders, and
 * resolvers that evaluate and cache values per key. run registers the defaults, and register
 * throws on any key already present.
 */
package de.lanteno.mediatool.variables;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import de.lanteno.base.Comparators;
import de.lanteno.base.ThrowingRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variables registry. Clients can register (custom) variables by using {@link #register(Variable)}.
 */
public class VariableRegistry implements ThrowingRunnable {

    //--- constants --------------------------------------------------------------------------------------------------

    public final static Pattern VARIABLE_PATTERN = Pattern.compile(".*?\\$\\{([a-zA-Z\\.\\-\\_\\:]*)\\}.*?");

    //--- instance attributes ----------------------------------------------------------------------------------------

    final Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * Variable equality is by key, so this set holds at most one variable per key.
     */
    private final Set<Variable> variables = new HashSet<>();

    //--- public methods ---------------------------------------------------------------------------------------------

    @Override
    public void run() {
        // A second run throws, because the first default's key is already registered.
        registerDefaults();
    }


    public void register(Variable variable) {
        // Matches by key only, so a different variable with a taken key is still rejected.
        if(variables.contains(variable)) {
            throw new RuntimeException("Variable with key '" + variable.getKey() + "' already exists");
        }
        variables.add(variable);
    }

    public Optional<Variable> find(String key) {
        return variables.stream().filter(variable -> variable.getKey().equals(key)).findFirst();
    }

    public Set<Variable> getAll() {
        // A snapshot: later registrations do not show up in the returned set.
        return ImmutableSet.copyOf(variables);
    }

    public Set<Variable> filter(Predicate<Variable> filter) {
        return variables.stream().filter(filter).sorted(Comparators.byName()).collect(Collectors.toSet());
    }

    /**
     * Return all variables whose contexts contains all the provided contexts.
     */
    public Set<Variable> withAllContexts(Set<Context> contexts) {
        // An empty contexts set matches every variable, since containsAll of nothing is true.
        return filter(
                variableEntry -> variableEntry.getContexts().containsAll(contexts)
        );
    }

    /**
     * Return all variables which are used in at least one of the provided contexts.
     */
    public Set<Variable> withAnyContext(Set<Context> contexts) {
        // An empty contexts set matches no variable, since any set is disjoint from an empty one.
        return filter(
                variableEntry -> !Collections.disjoint(variableEntry.getContexts(), contexts)
        );
    }

    public List<Variable> referencedBy(String text) {

        if(Strings.isNullOrEmpty(text)) {
            // Null and empty text give an immutable empty list; otherwise the result is a new
            // ArrayList.
            return ImmutableList.of();
        }

        final List<Variable> referenced = new ArrayList<>();
        final Matcher matcher = VARIABLE_PATTERN.matcher(text);
        // Each find steps to the next ${...} whose content is only letters, dots, hyphens,
        // underscores and colons. "${index}-${basename:5}" yields "index" and then "basename:5",
        // while "${take2}" matches nothing because digits are excluded.
        while(matcher.find()) {
            final String matchingRefId = matcher.group(1);
            final String refId;
            final int idx = matchingRefId.indexOf(':');
            if(idx != -1) {
                // Text from the first colon on is dropped, so "basename:5" looks up "basename".
                refId = matchingRefId.substring(0, idx);
            }
            else {
                refId = matchingRefId;
            }
            // Unknown keys are skipped, and repeated references are added again in order of
            // appearance.
            variables.stream().filter(i -> i.getKey().equals(refId)).findFirst().ifPresent(referenced::add);
        }
        return referenced;
    }

    /**
     * Only variables whose contexts include every used context can be resolved; other keys log a
     * warning in VariableLoader and resolve to an empty string. Keys are unique in the set, so
     * toMap meets no duplicates.
     */
    public Function<String, Object> createResolver(Set<Context> usedContexts, EvaluationSupplier contextSupplier) {

        // Use only variables needed for the used contexts.
        final Map<String, Variable> variablesByKey = variables
                .stream()
                .filter(variable -> variable.getContexts().containsAll(usedContexts))
                .collect(
                        Collectors.toMap(
                                Variable::getKey,
                                (Function<Variable, Variable>) variable -> variable
                        )
                );

        // No eviction is set, so each key is evaluated once and its value is kept for the
        // resolver's lifetime, even if the supplier later returns another context.
        final LoadingCache<String, Object> cache = CacheBuilder.newBuilder().build(
                new VariableLoader(this, contextSupplier, variablesByKey)
        );

        return key -> {
            try {
                return cache.get(key);
            }
            catch(ExecutionException e) {
                // Checked load failures arrive as ExecutionException and are rethrown unchecked
                // with the key.
                throw new RuntimeException("Error retrieving cached value for '" + key + "'", e);
            }
        };
    }

    //--- non-public methods -----------------------------------------------------------------------------------------

    private void registerDefaults() {
        // Each default key must be distinct, or register throws partway through.
        register(Variables.angleVariable);
        register(Variables.audioCodecVariable);
        register(Variables.basenameVariable);
        register(Variables.lastModifiedDateVariable);
        register(Variables.currentDateVariable);
        register(Variables.customNameVariable);
        register(Variables.dimensionsVariable);
        register(Variables.durationVariable);
        register(Variables.extensionVariable);
        register(Variables.fpsVariable);
        register(Variables.heightVariable);
        register(Variables.indexVariable);
        register(Variables.markerTitleVariable);
        register(Variables.presetVariable);
        register(Variables.sceneVariable);
        register(Variables.separatorVariable);
        register(Variables.shotVariable);
        register(Variables.subclipTitleVariable);
        register(Variables.takeVariable);
        register(Variables.timecodeVariable);
        register(Variables.titleVariable);
        register(Variables.videoCodecVariable);
        register(Variables.widthVariable);
    }
}

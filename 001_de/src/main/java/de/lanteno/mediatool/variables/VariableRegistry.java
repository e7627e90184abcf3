/*
 * Holds the registered variables and answers lookups by name, by context flags and by placeholders
 * found in text; run adds the built-in set from Variables. createResolver keeps the variables
 * whose contexts include every requested flag in a map keyed by name. It backs that map with a
 * Guava LoadingCache using VariableCacheLoader, and returns a function that resolves a key through
 * the cache. Each key is therefore evaluated once per resolver, with the context supplied at its
 * first lookup; later calls return the cached value.
 */
package de.lanteno.mediatool.variables;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.lanteno.base.Comparators;
import de.lanteno.base.ThrowingTask;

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

public class VariableRegistry implements ThrowingTask {

  final static Logger LOG = LoggerFactory.getLogger(VariableRegistry.class );

  /**
   * Matches placeholders such as "${name:opt}"; group 1 is the body "name:opt", which may hold
   * only letters, dots, hyphens, underscores and colons.
   */
  private static final Pattern placeholderPattern = Pattern
      .compile( ".*?\\$\\{([a-zA-Z\\.\\-\\_\\:]*)\\}.*?" );

  private final Set<Variable> variables = new HashSet<>();

  @Override
  public void run() {
    // Calling run a second time throws on the first default that is already present.
    registerDefaults();
  }

  public void register( Variable variable ) {
    // Duplicate detection relies on Variable's equals and hashCode; a duplicate throws before the
    // set is changed.
    if ( variables.contains( variable ) ) {
      throw new RuntimeException(
          "Variable with key '" + variable.getName() + "' already exists" );
    }
    if ( LOG.isDebugEnabled() ) LOG.debug( "Adding {}", variable.describe() );
    variables.add( variable );
  }

  public Optional<Variable> findByKey( String key ) {
      // Linear scan with exact, case-sensitive name comparison; returns the first match found in
      // the set.
      return variables.stream().filter( v -> v.getName().equals( key ) ).findFirst();
  }

  public Set<Variable> getAll( ) {
    // A snapshot: variables registered later don't appear in it.
    return ImmutableSet.copyOf( variables );
  }

  public Set<Variable> filter( Predicate<Variable> predicate ) {
    return variables.stream().filter( predicate ).sorted( Comparators.ascendingOrder() ).collect( Collectors.toSet() );
  }

  public Set<Variable> findWithAllFlags(Set<VariableContext> contexts ) {
    // With an empty contexts set, containsAll holds for every variable, so all of them match.
    return filter( v -> v.getContexts().containsAll( contexts ) );
  }

  public Set<Variable> findWithAnyFlag(Set<VariableContext> contexts ) {
    // With an empty contexts set, disjoint is always true, so no variable matches.
    return filter( v -> !Collections.disjoint( v.getContexts(), contexts ) );
  }

  public List<Variable> findReferenced( String text ) {
    if ( Strings.isNullOrEmpty( text ) ) return ImmutableList.of();
    List<Variable> list = new ArrayList<>();
    Matcher matcher = placeholderPattern.matcher( text );
    while ( matcher.find() ) {
      String reference = matcher.group( 1 );
      // Text after the first colon is an option part and is dropped, so "${index:3}" looks up
      // "index".
      int indexOf = reference.indexOf( ':' );
      if ( indexOf != -1 ) {
        reference = reference.substring( 0, indexOf );
      }
      final String key = reference;
      // Unknown names are skipped; a variable referenced twice appears twice, in order of
      // appearance.
      variables.stream().filter( v -> v.getName().equals( key ) ).findFirst().ifPresent( list::add );
    }
    return list;
  }

  public Function<String,Object> createResolver(Set<VariableContext> contexts, ContextSupplier contextSupplier) {
    // Built once per resolver, so variables registered later are not seen by it; Collectors.toMap
    // throws IllegalStateException if two selected variables share a name.
    final Map<String, Variable> variablesByKey = variables.stream().filter(v -> v.getContexts().containsAll(contexts)).collect(
        Collectors.toMap(Variable::getName, v -> v));


    // No size or expiry limit is set, so each loaded value stays for the life of this resolver.
    final LoadingCache<String, Object> cache = CacheBuilder.newBuilder().build(new VariableCacheLoader(this,
        contextSupplier, variablesByKey));

    return key ->{
      try {
        return cache.get(key);
      } catch (ExecutionException e) {
        // Only checked loader failures arrive as ExecutionException. The RuntimeException the
        // loader throws reaches callers as Guava's UncheckedExecutionException instead.
        throw new RuntimeException("Error retrieving cached value for '" + key + "'", e);
      }
    };
  }

  /**
   * Each constant must be distinct under Variable.equals, or register throws partway through and
   * keeps the variables already added.
   */
  private void registerDefaults() {
    register(Variables.ANGLE);
    register(Variables.AUDIO_CODEC);
    register(Variables.BASENAME);
    register(Variables.FOLDER_NAME);
    register(Variables.CAMERA);
    register(Variables.CREATED_TIME);
    register(Variables.CREATED_TIME_HOURS);
    register(Variables.CREATED_TIME_MINUTES);
    register(Variables.CREATED_TIME_SECONDS);
    register(Variables.CREATED_DATE);
    register(Variables.CREATED_DATE_DAY);
    register(Variables.CREATED_DATE_MONTH);
    register(Variables.CREATED_DATE_YEAR);
    register(Variables.LAST_MODIFIED_TIME);
    register(Variables.LAST_MODIFIED_TIME_HOURS);
    register(Variables.LAST_MODIFIED_TIME_MINUTES);
    register(Variables.LAST_MODIFIED_TIME_SECONDS);
    register(Variables.LAST_MODIFIED_DATE);
    register(Variables.LAST_MODIFIED_DATE_DAY);
    register(Variables.LAST_MODIFIED_DATE_MONTH);
    register(Variables.LAST_MODIFIED_DATE_YEAR);
    register(Variables.CURRENT_TIME);
    register(Variables.CURRENT_TIME_HOURS);
    register(Variables.CURRENT_TIME_MINUTES);
    register(Variables.CURRENT_TIME_SECONDS);
    register(Variables.CURRENT_DATE);
    register(Variables.CURRENT_DATE_DAY);
    register(Variables.CURRENT_DATE_MONTH);
    register(Variables.CURRENT_DATE_YEAR);
    register(Variables.CUSTOM_NAME);
    register(Variables.DIMENSIONS);
    register(Variables.DURATION);
    register(Variables.EXTENSION);
    register(Variables.FPS);
    register(Variables.GLOBAL_INDEX);
    register(Variables.HEIGHT);
    register(Variables.INDEX);
    register(Variables.MARKER_TITLE);
    register(Variables.PRESET);
    register(Variables.RATING);
    register(Variables.REEL);
    register(Variables.SCENE);
    register(Variables.SEPARATOR);
    register(Variables.SHOT);
    register(Variables.SUBCLIP_TITLE);
    register(Variables.TAGS);
    register(Variables.TAKE);
    register(Variables.TIMECODE);
    register(Variables.TITLE_VARIABLE);
    register(Variables.VIDEO_CODEC);
    register(Variables.WIDTH);
  }

}

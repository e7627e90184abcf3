/*
 * Describes one activity: an id taken from its task, a name, a description, an ordered map of
 * attributes and the task itself. The attribute map is copied when an instance is built and again
 * on each read, so callers cannot change a descriptor's attributes. Adding attributes goes through
 * withAttributes, which returns a new descriptor.
 */
package de.lanteno.media.components.activity;

import com.google.common.base.Preconditions;

import de.lanteno.scheduling.TaskFuture;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityDescriptor {

  private final String id;
  private final String          name;
  private final String          description;
  private final Map<String,Object> attributes; // use linked hash map to keep order
  private final TaskFuture run;


  /**
   * Copies the given map into a LinkedHashMap, so the caller's insertion order is kept and later
   * changes to the caller's map do not leak in.
   */
  private ActivityDescriptor(  String id,   String name , String description ,  Map<String, Object>   attributes , TaskFuture run) {
    this.id = id;
    this.name = name;
    this.description = description;

    this.attributes = new LinkedHashMap<>( attributes );
    this.run = run;

  }




  /**
   * The public constructors take description before name and call run.getName8() for the id, so
   * run must be non-null.
   */
  public ActivityDescriptor( TaskFuture run,   String description , String name ,  Map<String, Object>   attributes ) {
    this( run.getName8(),name,description,attributes, run );
   }


  public ActivityDescriptor( TaskFuture run,   String description , String name   ) {
    this( run.getName8(), name,description, Collections.emptyMap(), run );
   }



  public String getId () {
    return id;
  }



  public String getDescription() {
    return description;
  }

  /**
   * Returns a fresh copy each call, so changes made to it never reach the stored attributes.
   */
  public Map<String, Object> getAttributes() {
    return new LinkedHashMap<>( attributes );
  }

  public String getName() {
    return name;
  }

  public TaskFuture getRun() {
    return run;
  }


  /**
   * Existing keys keep their place but take the new value, and new keys go at the end; for example
   * {a=1} merged with {a=2, b=3} gives {a=2, b=3}.
   */
  public ActivityDescriptor  withAttributes(Map<String, Object> attributes) {
    Preconditions.checkNotNull( attributes );
    Map<String,Object> merged = new LinkedHashMap<>( this.attributes );
    merged.putAll( attributes );
    return new ActivityDescriptor( id, name, description, merged , run );
  }

  @Override
  public String  toString () {
    final StringBuilder sb = new StringBuilder( "ActivityDescriptor{" );
    sb.append( "ID='" ).append( id ).append( '\'' ).append( ", description='" ).append( description ).append( '\'' ).append( ", run=" ).append( run );
    sb.append( '}' );
    return sb.toString();
  }
}

/*
 * Hides logged values behind fixed type labels when a global switch is on. label wraps an object
 * with a Supplier chosen by its type, and the Label's toString, which runs only when a logger
 * formats the message, reads the static labelsEnabled flag at that moment to show either the real
 * value or the label. Iterables are labeled element by element, and types without a match become a
 * fixed placeholder.
 */
package de.lanteno.logging;

import com.google.common.base.Preconditions;

import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
import de.lanteno.content.InputSource2;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Wraps logged arguments so that, when enabled, they are shown as type labels instead of their values.
 */
public class ObjectLabels {

  /**
   * Deferred log argument; its text is decided in toString, not at construction.
   */
  public static class Label {

    private final Object value;
    private final Supplier<String> labelSupplier;

    private Label(Object value, Supplier<String> labelSupplier) {
      // A null supplier fails here; a null value is allowed.
      Preconditions.checkNotNull(labelSupplier);
      this.value = value;
      this.labelSupplier = labelSupplier;
    }

    @Override
    public String toString() {
      // null prints as "null" whether labels are on or off, so a missing value stays visible.
      if (value == null) {
        return "null";
      }
      // The flag is read on every call, so setEnabled changes how already created Labels print.
      return labelsEnabled ? labelSupplier.get() : value.toString();
    }

  }

  /**
   * Fallback label for types with no specific branch in label.
   */
  private static final Supplier<String> placeholder = () -> "xxxx";

  /**
   * Off by default, so logged arguments show their real toString until setEnabled(true).
   */
  private static boolean labelsEnabled = false;

  public static void setEnabled(boolean enabled) {
    labelsEnabled = enabled;
  }

  public static boolean isEnabled() {
    return labelsEnabled;
  }

  /**
   * Picks the label supplier matching the type of the given object.
   *
   * @param object The object to wrap.
   * @return The label containing the supplier which creates the string value to be shown.
   */
  @Nonnull
  public static Label label(Object object) {
    // Checks run top to bottom and the first match wins, so an Entry that is also Iterable prints
    // "<item>", not its elements; null matches nothing, gets the placeholder and still prints
    // "null" through Label.toString.
    if (object instanceof File) {
      return label(object, fileLabel((File) object));
    } else if (object instanceof Entry) {
      return label(object, itemLabel((Entry) object));
    } else if (object instanceof Folder) {
      return label(object, folderLabel((Folder) object));
    } else if (object instanceof InputSource2) {
      return label(object, inputSourceLabel((InputSource2) object));
    } else if (object instanceof URI) {
      return label(object, uriLabel((URI) object));
    } else if (object instanceof Path) {
      return label(object, nioPathLabel((Path) object));
    } else if (object instanceof de.lanteno.content.Path2) {
      return label(object, resourcePathLabel((de.lanteno.content.Path2) object));
    } else if (object instanceof Iterable) {
      return label(object, iterableLabel((Iterable) object));
    }
    return label(object, placeholder);
  }

  @Nonnull
  public static Label label(Object object, Supplier<String> labelSupplier) {
    return new Label(object, labelSupplier);
  }

  // Helper methods which define the labels to use.

  public static Supplier<String> fileLabel(File file) {
    return () -> "< file>";
  }

  public static Supplier<String> itemLabel(Entry item) {
    return () -> "<item>";
  }

  public static Supplier<String> folderLabel(Folder folder) {
    return () -> "<folder>";
  }

  public static Supplier<String> inputSourceLabel(InputSource2 inputSource) {
    return () -> "<inputsource>";
  }

  public static Supplier<String> uriLabel(URI uri) {
    return () -> "<uri>";
  }

  public static Supplier<String> nioPathLabel(Path nioPath) {
    return () -> "<nio.path>";
  }

  public static Supplier<String> resourcePathLabel(de.lanteno.content.Path2 resourcePath) {
    return () -> "<path>";
  }

  public static Supplier<String> iterableLabel(Iterable<?> iterable) {
    // Rebuilt on each toString by labeling every element and joining with ", ", e.g. a list
    // holding a File and a URI prints "< file>, <uri>" when enabled; a null element prints "null".
    // The stream is parallel.
    return () -> StreamSupport.stream(iterable.spliterator(), true)
        .map(i -> label(i).toString())
        .collect(Collectors.joining(", "));
  }

}

/*
 * Collects the bindable methods of a Library subclass into a set ordered by JNI function name,
 * together with the C includes and Java imports that those methods register while they are built.
 * The constructor makes two passes over the declared methods. The first counts how many bindable
 * methods share each Java name. The second builds a NativeMethod for each one and tells it whether
 * its name is overloaded. Each NativeMethod keeps this descriptor as its owner, adds headers to it
 * during construction, and later asks indexOf for its position.
 */
package de.lanteno.jni.libraries;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import de.lanteno.jni.Library;
import de.lanteno.jni.codegen.CodeGenerator;
import de.lanteno.jni.codegen.GuardedElement;
import de.lanteno.jni.codegen.Include;
import de.lanteno.jni.codegen.MethodBinding;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LibraryDescriptor implements GuardedElement
{
  private Set<Include> dependencies = new LinkedHashSet<>();
  private Set<String> names = new LinkedHashSet<>();
  private List<String> imports = new ArrayList<>();
  private Class<? extends Library> libraryClass;
  /**
   * The TreeSet compares only by jniFunctionName, so a second method with an equal name counts as
   * a duplicate and is not added. Iteration order here is the order that indexOf reports.
   */
  private Set<NativeMethod> methods = new java.util.TreeSet<>(new NameComparator());
  /**
   * Maps each Java method name to the number of bindable declared methods that carry it; it is
   * filled only by the constructor's first pass.
   */
  private Map<String, Integer> overloadCounts = new HashMap<>();
  private CodeGenerator library;

  private class NameComparator implements Comparator
  {
    public int compareNames(MethodBinding nativeMethod1, MethodBinding nativeMethod2)
    {
      return nativeMethod1.jniFunctionName().compareTo(nativeMethod2.jniFunctionName());
    }

    @Override
    public int compare(Object object1, Object object2)
    {
      return compareNames((MethodBinding)object1, (MethodBinding)object2);
    }
  }

  public LibraryDescriptor(CodeGenerator library, Class<? extends Library> libraryClass)
  {
    this.library = library;
    Preconditions.checkNotNull(libraryClass);
    this.libraryClass = libraryClass;

    Method[] declaredMethods = libraryClass.getDeclaredMethods();

    // getDeclaredMethods has no specified order; sorting by toString makes both passes, and the
    // order in which dependencies are added, repeatable between runs.
    Arrays.sort(declaredMethods, Comparator.comparing(Method::toString));

    for (Method method : declaredMethods)
    {
      if (MethodBinding.isBindable(method))
      {
        // For example, two bindable methods named open give open → 2 after this pass, and a single
        // close gives close → 1.
        Integer overloadCount = overloadCounts.get(method.getName());
        if (overloadCount == null)
          overloadCounts.put(method.getName(), 1);
        else
          overloadCounts.put(method.getName(), ++overloadCount);
      }
    }

    // The counts must be complete before any NativeMethod exists, because the overloaded flag goes
    // to its constructor; with the counts above, open gets true and close gets false.
    for (Method method : declaredMethods)
    {
      if (MethodBinding.isBindable(method))
      {
        // The NativeMethod constructor calls back into addDependency on this partly built
        // descriptor; this works because library and the collection fields are already
        // initialised.
        NativeMethod nativeMethod = new NativeMethod(this, method, overloadCounts.get(method.getName()) > 1);
        methods.add(nativeMethod);
      }
    }
  }

  public CodeGenerator getLibrary()
  {
    return library;
  }

  /**
   * Get the java simple class name
   */
  public String getSimpleName()
  {
    return libraryClass.getSimpleName();
  }

   /**
   * Add to set of dependencies iif not already present
   */
  public void addDependency(Include include)
  {
    if (!dependencies.contains(include))
      dependencies.add(include);
  }

  public void addImport(String importName)
  {
    // The contains check keeps imports unique while preserving the order in which they were first
    // added.
    if (!imports.contains(importName))
      imports.add(importName);
  }

  /**
   * Get java imports of libraries
   */
  public List<String> getImports()
  {
    return imports;
  }

  /**
   * Get C dependencies of this library
   */
  public Set<Include> getDependencies()
  {
    return dependencies;
  }

  /**
   * Get the set of names of this library
   */
  public Set<String> getNames()
  {
    return names;
  }

  /**
   * Get the bindable methods of this library
   */
  public Set<NativeMethod> getMethods()
  {
    return methods;
  }

  @Override
  public AnnotatedElement getElement()
  {
    return libraryClass;
  }

  /**
   * Get the library's method index
   *
   * @param nativeMethod method used for index lookup (needs to be member of this libraries methods)
   * @return zero based index of method
   */
  int indexOf(NativeMethod nativeMethod)
  {
    // Scans the name-ordered set linearly, matching with equals, so the index is the method's
    // position in jniFunctionName order; a method that is not a member gives -1 and an
    // IllegalArgumentException.
    int index = Iterables.indexOf(methods, Predicates.equalTo(nativeMethod));
    Preconditions.checkArgument(index != -1);
    return index;
  }
}

/*
 * Default ResourcesFactory that builds each kind of resource for a package name with one class
 * loader, chosen at construction: the thread's context loader, or the loader of AppResources when
 * there is none.
 */
package de.lanteno.base;

import java.lang.reflect.Constructor;

class DefaultResourcesFactory implements ResourcesFactory {
  ClassLoader loader;

  DefaultResourcesFactory() {
    loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) {
      loader = AppResources.class.getClassLoader();
    }
  }

  @Override
  public LocalizedResources createTexts(String packageName) {
    return new LocalizedResources(loader, packageName);
  }

  @Override
  public IconProvider createImages(String packageName) {
    Class<?> imageResourcesClazz;
    try {
      // Looked up by name at runtime, so images work only when this class and its (ClassLoader,
      // String) constructor are reachable through the loader. Any failure to load, construct or
      // cast it is swallowed and reported as UnsupportedOperationException.
      imageResourcesClazz = loader.loadClass("de.lanteno.swing.SwingIconProvider"); //$NON-NLS-1$
      Constructor<?> constructor =
          imageResourcesClazz.getConstructor(new Class[] { ClassLoader.class, String.class });
      return (IconProvider) constructor.newInstance(loader, packageName);
    } catch (Exception ex) {
      // reported as unsupported below
    }
    throw new UnsupportedOperationException("Image resources are not available"); //$NON-NLS-1$
  }

  @Override
  public BundleResources createBundles(String packageName) {
    return new BundleResources(loader, packageName);
  }

  @Override
  public SoundResources createSounds(String packageName) {
    return new SoundResources(loader, packageName);
  }

  @Override
  public MessageResources createMessages(String packageName) {
    return MessageLoader.create(loader, packageName, null);
  }
}

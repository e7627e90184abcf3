/*
 * Base for per-package resource helpers. Each accessor creates its resource object on first use
 * through one shared ResourcesFactory, keyed by the package of the concrete subclass, and then
 * caches it in the instance. A factory can be installed once through setFactory. If none is set
 * when one is first needed, a DefaultResourcesFactory is installed, and after that setFactory
 * throws IllegalStateException.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

/**
 * Helper for getting localized resources and icons.
 * 
 */
public abstract class AppResources {
  /**
   * Shared by all subclasses and guarded by the class lock through the two synchronized static
   * methods.
   */
  private static ResourcesFactory factory;
  private LocalizedResources texts;
  private IconProvider images;
  private BundleResources bundles;
  private SoundResources sounds;
  private MessageResources messages;

  public synchronized static void setFactory(ResourcesFactory factory) {
    Preconditions.checkState(AppResources.factory == null,
        "ApplicationResourcesFactory is already defined"); //$NON-NLS-1$
    AppResources.factory = factory;
  }

  protected final LocalizedResources getTexts() {
    if (texts == null) {
      // getClass() is the runtime subclass, so a subclass in package a.b gets resources for a.b.
      texts = getFactory().createTexts(getClass().getPackage().getName());
    }
    return texts;
  }

  protected final IconProvider getImages() {
    if (images == null) {
      images = getFactory().createImages(getClass().getPackage().getName());
    }
    return images;
  }

  protected final BundleResources getBundles() {
    if (bundles == null) {
      bundles = getFactory().createBundles(getClass().getPackage().getName());
    }
    return bundles;
  }

  protected final SoundResources getSounds() {
    if (sounds == null) {
      sounds = getFactory().createSounds(getClass().getPackage().getName());
    }
    return sounds;
  }

  protected final MessageResources getMessages() {
    if (messages == null) {
      messages = getFactory().createMessages(getClass().getPackage().getName());
    }
    return messages;
  }

  private synchronized static ResourcesFactory getFactory() {
    if (factory == null) {
      // ensure we have a default factory
      setFactory(createDefaultFactory());
    }
    return factory;
  }

  private static ResourcesFactory createDefaultFactory() {
    return new DefaultResourcesFactory();
  }
}

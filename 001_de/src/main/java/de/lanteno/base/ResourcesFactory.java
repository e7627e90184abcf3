/*
 * Contract for creating each kind of resource object for a package name. AppResources calls one
 * method per kind on first use.
 */
package de.lanteno.base;

/**
 * Helper for obtaining specific ApplicationResources.
 * 
 */
public interface ResourcesFactory {
  public LocalizedResources createTexts(String packageName);

  public IconProvider createImages(String packageName);

  public BundleResources createBundles(String packageName);

  public SoundResources createSounds(String packageName);

  public MessageResources createMessages(String packageName);
}

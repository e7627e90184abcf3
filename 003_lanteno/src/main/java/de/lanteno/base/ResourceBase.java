/*
 * Gives subclasses per-package text, image, data, sound and environment resources. Each getter
 * builds its object on first use from one shared factory, passing the runtime subclass's package
 * name, and keeps it in the instance. A factory can be installed once via setFactory; if none
 * exists at first use, a default built on the context class loader is installed, after which
 * setFactory fails.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

public abstract class ResourceBase {
    private static ResourcesFactory factory = null;

    private TextResources textResources = null;
    private ImageResources imageResources = null;
    private SoundResourceLoader dataResources = null;
    private SoundResources soundResources = null;
    private Environment sourceResources = null;

    /**
     * A second installation, including one after the default factory was installed, throws
     * IllegalStateException from checkState.
     */
    public static synchronized void setFactory(ResourcesFactory factory) {
        Preconditions.checkState(ResourceBase.factory == null, "ApplicationResourcesFactory is already defined");
        ResourceBase.factory = factory;
    }

    protected final TextResources getTextResources() {
        if (textResources == null) {
            // getClass() is the runtime subclass, so a subclass in de.lanteno.game gets resources
            // for "de.lanteno.game", not for ResourceBase's package.
            textResources = getFactory().createTextResources(getClass().getPackage().getName());
        }

        return textResources;
    }

    protected final ImageResources getImageResources() {
        if (imageResources == null) {
            imageResources = getFactory().createImageResources(getClass().getPackage().getName());
        }

        return imageResources;
    }

    protected final SoundResourceLoader getDataResources() {
        if (dataResources == null) {
            dataResources = getFactory().createDataResources(getClass().getPackage().getName());
        }

        return dataResources;
    }

    protected final SoundResources getSoundResources() {
        if (soundResources == null) {
            soundResources = getFactory().createSoundResources(getClass().getPackage().getName());
        }

        return soundResources;
    }

    protected final Environment getSourceResources() {
        if (sourceResources == null) {
            sourceResources = getFactory().createSourceResources(getClass().getPackage().getName());
        }

        return sourceResources;
    }

    /**
     * This method and setFactory are both static synchronized on ResourceBase.class, so checking
     * for a factory and installing the default happen under one lock; the nested setFactory call
     * re-enters that same lock.
     */
    private static synchronized ResourcesFactory getFactory() {
        if (factory == null) {
            setFactory(createDefaultFactory());
        }

        return factory;
    }

    private static ResourcesFactory createDefaultFactory() {
        return new ResourcesFactory() {
            @SuppressWarnings("ConstantConditions")
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            {
                // The context class loader can be null, in which case this class's own loader is
                // used instead.
                if (classLoader == null) {
                    classLoader = ResourceBase.class.getClassLoader();
                }
            }

            @Override
            public TextResources createTextResources(String path) {
                return new TextResources(classLoader, path);
            }

            @Override
            public ImageResources createImageResources(String path) {
                try {
                    // The class is loaded by name and built with a (ClassLoader, String)
                    // constructor, so this module has no compile-time reference to it. Any
                    // failure, including a missing class, becomes UnsupportedOperationException
                    // without the original cause.
                    return (ImageResources)classLoader.loadClass("de.lanteno.swing.ImageResources")
                        .getConstructor(ClassLoader.class, String.class).newInstance(classLoader, path);
                } catch (Exception e) {
                    throw new UnsupportedOperationException("Image resources are not available");
                }
            }

            @Override
            public SoundResourceLoader createDataResources(String path) {
                return new SoundResourceLoader(classLoader, path);
            }

            @Override
            public SoundResources createSoundResources(String path) {
                return new SoundResources(classLoader, path);
            }

            @Override
            public Environment createSourceResources(String path) {
                return PropertyLoader.load(classLoader, path);
            }
        };
    }

    /**
     * Each method receives the dotted package name; the default factory passes it on as the
     * resource path.
     */
    public interface ResourcesFactory {
        TextResources createTextResources(String packageName);
        ImageResources createImageResources(String packageName);
        SoundResourceLoader createDataResources(String packageName);
        SoundResources createSoundResources(String packageName);
        Environment createSourceResources(String packageName);
    }
}

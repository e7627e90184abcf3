/*
 * Describes one player effect as an interface class plus an optional value, and reads or changes
 * that effect by casting the controls' player component to StreamSink and unwrapping the matching
 * extension. No effect state is kept here: isActive asks the player each time, so several
 * instances with the same class and value always agree. setActive applies the change and then has
 * PlayerViewControls refresh the selected state of the popup menu's filter items.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.player.Enableable;
import de.lanteno.media.player.Flags;
import de.lanteno.media.player.Rotatable;
import de.lanteno.media.player.Rotation;
import de.lanteno.media.player.StreamFilter;
import de.lanteno.media.player.StreamSink;

public class ExtensionFilter {
    private final PlayerViewControls controls;
    private Class<?> extensionClass;
    /**
     * Selector within the extension: a Rotation for Rotatable, the string "Horizontal" or
     * "Vertical" for Flags, and null for the Enableable and StreamFilter filters created by
     * PlayerViewControls.
     */
    private Object value;

    public ExtensionFilter(PlayerViewControls controls, Class<?> extensionClass) {
        this(controls, extensionClass, null);
    }

    public ExtensionFilter(PlayerViewControls controls, Class<?> extensionClass, Object value) {
        this.controls = controls;
        this.extensionClass = extensionClass;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Branches on the first interface extensionClass is assignable to, in the order Enableable,
     * StreamFilter, Flags, Rotatable; any other class gives false. For Flags, "Horizontal" reports
     * the muted flag and "Vertical" the looping flag. A Rotatable filter counts as active only
     * when the player's rotation is the identical Rotation constant held in value.
     */
    public boolean isActive() {
        StreamSink streamSink = (StreamSink) controls.playerComponent;
        if (Enableable.class.isAssignableFrom(extensionClass)) {
            return streamSink.unwrap(Enableable.class).isEnabled();
        }
        else if (StreamFilter.class.isAssignableFrom(extensionClass)) {
            return streamSink.unwrap(StreamFilter.class).isEnabled();
        }
        else if (Flags.class.isAssignableFrom(extensionClass)) {
            Flags flags = streamSink.unwrap(Flags.class);
            return "Horizontal".equals(value) && flags.isMuted()
                    || "Vertical".equals(value) && flags.isLooping();
        }
        else if (Rotatable.class.isAssignableFrom(extensionClass)) {
            return streamSink.unwrap(Rotatable.class).getRotation() == value;
        }
        return false;
    }

    /**
     * For Rotatable the argument is ignored and the rotation is always set to value, so triggering
     * a rotation item selects it. For StreamFilter, true sets the CINEMA_239_100 aspect ratio and
     * false resets the filter. A Flags filter with any other value changes nothing. The refresh at
     * the end runs in every branch so menu check marks follow the player.
     */
    public void setActive(boolean active) {
        StreamSink streamSink = (StreamSink) controls.playerComponent;
        if (Enableable.class.isAssignableFrom(extensionClass)) {
            streamSink.unwrap(Enableable.class).setEnabled(active);
        }
        else if (StreamFilter.class.isAssignableFrom(extensionClass)) {
            if (active) {
                streamSink.unwrap(StreamFilter.class).setAspectRatio(AspectRatio.CINEMA_239_100);
            }
            else {
                streamSink.unwrap(StreamFilter.class).reset();
            }
        }
        else if (Flags.class.isAssignableFrom(extensionClass)) {
            Flags flags = streamSink.unwrap(Flags.class);
            if ("Horizontal".equals(value)) {
                flags.setMuted(active);
            }
            else if ("Vertical".equals(value)) {
                flags.setLooping(active);
            }
        }
        else if (Rotatable.class.isAssignableFrom(extensionClass)) {
            streamSink.unwrap(Rotatable.class).setRotation((Rotation) value);
        }
        controls.refreshFilters();
    }

    public Class<?> getExtensionClass() {
        return extensionClass;
    }


    /**
     * Matches the exact class, not subtypes as isActive does, and throws IllegalStateException for
     * any class outside the four known ones; a null class gives "NoFilter". For Flags and
     * Rotatable the value is appended, e.g. DEGREE_90 yields "RotateExtension" followed by its
     * getDegrees() result.
     */
    @Override
    public String toString() {
        if (extensionClass == null) {
            return "NoFilter";
        }
        else if (extensionClass.equals(StreamFilter.class)) {
            return "WidescreenExtension";
        }
        else if (extensionClass.equals(Enableable.class)) {
            return "ZebraExtension";
        }
        else if (extensionClass.equals(Flags.class)) {
            return "FlipExtension" + value;
        }
        else if (extensionClass.equals(Rotatable.class)) {
            return "RotateExtension" + ((Rotation) value).getDegrees();
        }
        else {
            throw new IllegalStateException("Unknown extension class " + extensionClass);
        }
    }
}

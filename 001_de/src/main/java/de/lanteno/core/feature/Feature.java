package de.lanteno.core.feature;

import de.lanteno.inject.permission.Named2;

/**
 * A feature that a licence may unlock, named by its enum constant.
 */
public interface Feature extends Named2 {
}

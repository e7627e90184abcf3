/*
 * Named feature flags for mount points; each constant is a Named2.
 */
package de.lanteno.media.components.index;

import de.lanteno.inject.permission.Named2;

public enum MountPointFeature implements Named2 {

  P2_SUPPORT,

  R3D_SUPPORT,

  OP_ATOM_SUPPORT,

  VOLUME_SETTINGS,

  UNC_SUPPORT;

}

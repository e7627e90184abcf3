/*
 * Anything exposing a name, used as the permission argument of PermissionChecker.
 */
package de.lanteno.inject.permission;

public interface Named2 {
    String name();
}

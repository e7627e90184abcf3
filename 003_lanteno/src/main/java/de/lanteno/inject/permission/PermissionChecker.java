/*
 * Answers whether one given permission, or at least one of several, is granted.
 */
package de.lanteno.inject.permission;

public interface PermissionChecker {

    boolean hasPermission(Named2 permission);

    boolean hasAnyPermission(Named2... permissions);

}

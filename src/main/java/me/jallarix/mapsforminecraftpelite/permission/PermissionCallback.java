/*
 * Receives the outcome of a PermissionHelper request, split into granted and denied permission
 * names.
 */
package me.jallarix.mapsforminecraftpelite.permission;

public interface PermissionCallback {

  void onPermissionsGranted(String[] permissions);

  void onPermissionsDenied(String[] permissions);

}

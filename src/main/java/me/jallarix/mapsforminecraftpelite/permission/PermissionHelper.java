/*
 * Requests storage permissions for callers and routes the system's answer back to the right
 * PermissionCallback. Each request stores its callback under a fresh request code in a static map;
 * the hosting Activity must forward its onRequestPermissionsResult here, where the code is looked
 * up and the result split.
 */
package me.jallarix.mapsforminecraftpelite.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionHelper {

  private static HashMap<Integer, PermissionCallback> callbacks = new HashMap<>();
  private static Integer nextRequestCode = 0;

  public static boolean hasStoragePermission(final Context context) {
    return ContextCompat
        .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The context must be an Activity, since it is cast for the request; write and read storage are
   * asked for together, and the counter advances afterwards so each request gets its own code.
   */
  public static void requestStoragePermission(final Context context,
      PermissionCallback permissionCallback) {
    callbacks.put(nextRequestCode, permissionCallback);
    ActivityCompat
        .requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE}, nextRequestCode);
    nextRequestCode++;
  }

  public static void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    final PermissionCallback callback = callbacks.get(requestCode);
    if (callback != null) {
      final ArrayList<String> granted = new ArrayList<>();
      final ArrayList<String> denied = new ArrayList<>();
      for (int i = 0; i < permissions.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
          granted.add(permissions[i]);
        } else {
          denied.add(permissions[i]);
        }
      }

      // With a mixed result both callbacks fire, granted first; an empty result fires neither, and
      // an unknown code is ignored.
      if (granted.size() > 0) {
        callback.onPermissionsGranted(granted.toArray(new String[granted.size()]));
      }
      if (denied.size() > 0) {
        callback.onPermissionsDenied(denied.toArray(new String[denied.size()]));
      }
    }
  }

}

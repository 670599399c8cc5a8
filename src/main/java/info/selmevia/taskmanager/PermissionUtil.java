/*
 * Helpers for runtime permissions: when every requested permission is already granted, the
 * caller's Runnable runs at once. Otherwise a dialog shows the caller's explanation text. If the
 * system reports that a rationale should be shown for the first permission, the dialog's grant
 * button sends the standard permission request with the caller's request code, and the answer
 * arrives later in the activity's onRequestPermissionsResult. Otherwise grant opens this app's
 * system details settings page. The three handler variants differ only in which external dialog
 * method they call, and those three methods have identical bodies.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

public class PermissionUtil {
    /**
     * permissions[0] is reached only when hasPermissions returned false, which needs at least one
     * entry, so an empty or null array simply runs the Runnable.
     */
    public static void onRequestPermissionHandler(Activity activity,
                                                  Runnable runnableWithPermission,
                                                  String strExplain, int requestCode, String... permissions) {

        if (activity != null) {
            if (hasPermissions(activity, permissions)) {
                if (runnableWithPermission != null) {
                    runnableWithPermission.run();
                }
            } else {
                // Only the first permission decides the path. The rationale check is false both
                // before any request was made and after the user declined further prompts; both
                // cases take the settings path.
                if (activity != null
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    //show a dialog to grant
                    showPermissionRequestDialog_internal(activity, strExplain, permissions, requestCode);
                } else {
                    //redirect to system settings page
                    showPermissionRequestDialog_external(activity, strExplain);
                }
            }
        }
    }

    /**
     * Same flow as onRequestPermissionHandler, ending in the phone-permission variant of the
     * settings dialog.
     */
    public static void onRequestPermissionHandler4PhonePermission(Activity activity,
                                                                  Runnable runnableWithPermission,
                                                                  String strExplain, int requestCode, String... permissions) {

        if (activity != null) {
            if (hasPermissions(activity, permissions)) {
                if (runnableWithPermission != null) {
                    runnableWithPermission.run();
                }
            } else {
                if (activity != null
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    //show a dialog to grant
                    showPermissionRequestDialog_internal(activity, strExplain, permissions, requestCode);
                } else {
                    //redirect to system settings page
                    showPermissionRequestDialog_external4PhonePermission(activity, strExplain);
                }
            }
        }
    }

    /**
     * Same flow as onRequestPermissionHandler, ending in the signal-permission variant of the
     * settings dialog.
     */
    public static void onRequestPermissionHandler4SignalPermission(Activity activity,
                                                                   Runnable runnableWithPermission,
                                                                   String strExplain, int requestCode, String... permissions) {

        if (activity != null) {
            if (hasPermissions(activity, permissions)) {
                if (runnableWithPermission != null) {
                    runnableWithPermission.run();
                }
            } else {
                if (activity != null
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    //show a dialog to grant
                    showPermissionRequestDialog_internal(activity, strExplain, permissions, requestCode);
                } else {
                    //redirect to system settings page
                    showPermissionRequestDialog_external4SignalPermission(activity, strExplain);
                }
            }
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M permissions are granted at install time, so the method returns true
        // without checking; a null context or null array also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context != null && permissions != null) {
            for (String permission : permissions) {
                // Stops at the first denied permission: for {A, B} with B denied, A passes and B
                // returns false.
                if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void goSettingsPage4Permission(Context context) {
        if (context != null) {
            try {
                Intent intent = new Intent();
                // The package: URI with this app's package name opens the app details screen where
                // the user can toggle permissions; a failure to start it is only logged.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The grant button runs the caller's listener, and cancel only closes the dialog; a null
     * context shows nothing.
     */
    public static void showDialogGrant(Context context, String strExplain, DialogInterface.OnClickListener onPositive) {
        if (context != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                    .setMessage(strExplain)
                    .setPositiveButton(context.getString(R.string.grant), onPositive)
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    public static void showPermissionRequestDialog_internal(final Activity activity, String strExplain, final String[] permissions, final int requestCode) {
        if (activity != null) {
            try {
                DialogInterface.OnClickListener onGrantClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Shows the system permission prompt; the answer is delivered
                                // asynchronously, so the Runnable is not run here.
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //no
                                break;
                        }
                    }
                };
                showDialogGrant(activity, strExplain, onGrantClickListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The grant button leads to the settings page; nothing here re-checks the permission or runs
     * the Runnable once the user comes back.
     */
    public static void showPermissionRequestDialog_external(final Context context, String strExplain) {
        if (context != null) {
            DialogInterface.OnClickListener onGrantClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            PermissionUtil.goSettingsPage4Permission(context);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //no
                            break;
                    }
                }
            };
            showDialogGrant(context, strExplain, onGrantClickListener);
        }
    }

    /**
     * Same behaviour as showPermissionRequestDialog_external: grant opens the app details settings
     * page.
     */
    public static void showPermissionRequestDialog_external4PhonePermission(final Context context, String strExplain) {
        if (context != null) {
            DialogInterface.OnClickListener onGrantClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            PermissionUtil.goSettingsPage4Permission(context);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //no
                            break;
                    }
                }
            };
            showDialogGrant(context, strExplain, onGrantClickListener);
        }
    }

    /**
     * Same behaviour as showPermissionRequestDialog_external: grant opens the app details settings
     * page.
     */
    public static void showPermissionRequestDialog_external4SignalPermission(final Context context, String strExplain) {
        if (context != null) {
            DialogInterface.OnClickListener onGrantClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            PermissionUtil.goSettingsPage4Permission(context);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //no
                            break;
                    }
                }
            };
            showDialogGrant(context, strExplain, onGrantClickListener);
        }
    }
}

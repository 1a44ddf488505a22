/*
 * Checks and requests the SMS, phone state and call permissions the app needs at runtime. Every
 * public method acts only on API level 23 or later; on older versions it requests nothing and the
 * Boolean methods return true. The Boolean methods stop at the first missing permission, start one
 * request and return false, which callers use to skip the lock screen or the call.
 */
package cz.belrinex.teslaelectronicsalarm

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat

@TargetApi(Build.VERSION_CODES.M)
class PermissionAdapter(private val activity: Activity) {

    private fun checkSendSmsPermissions() = ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    private fun checkReadSmsPermissions() = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED

    private fun checkPhoneStatePermissions() = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

    private fun checkPhoneCallPermissions() = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    private fun startSendSmsPermissionRequest() {
        // Both request helpers ask for the same three permissions, only in a different order, so
        // one dialog covers any of the SMS and phone state checks.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS), 0)
    }

    private fun startPhoneStatePermissionRequest() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS), 0)
    }

    private fun startPhoneCallPermissionRequest() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CALL_PHONE), 0)
    }

    /**
     * Unlike checkPermissionsWithResult, this runs all three checks, so with every permission
     * missing it starts three requests one after another.
     */
    fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkSendSmsPermissions()) {
                startSendSmsPermissionRequest()
            }

            if (!checkReadSmsPermissions()) {
                startSendSmsPermissionRequest()
            }

            if (!checkPhoneStatePermissions()) {
                startPhoneStatePermissionRequest()
            }
        }
    }

    fun checkPermissionsWithResult(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkSendSmsPermissions()) {
                startSendSmsPermissionRequest()
                return false
            }

            if (!checkReadSmsPermissions()) {
                startSendSmsPermissionRequest()
                return false
            }

            if (!checkPhoneStatePermissions()) {
                startPhoneStatePermissionRequest()
                return false
            }
        }
        return true
    }

    /**
     * Requests only CALL_PHONE, separately from the SMS group.
     */
    fun checkPhoneCallPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPhoneCallPermissions()) {
                startPhoneCallPermissionRequest()
                return false
            }
        }

        return true
    }
}

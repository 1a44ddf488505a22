/*
 * Builds the alarm's text commands and hands them to the device's SMS app, and can place a direct
 * call to the alarm's number. Each command is the stored password followed by a fixed code, so
 * password "1234" with TURN_ON gives "1234#1#1#"; the number and password come from default shared
 * preferences and are read once when the adapter is built. Only the turn-on, turn-off and
 * siren-off commands run checkPasswordAndPhoneNumber first. The call permission is checked and
 * requested through PermissionAdapter.
 */
package cz.belrinex.teslaelectronicsalarm

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog

class MessageAdapter(private val context: Context, private val activity: Activity) {

    private var permissionAdapter = PermissionAdapter(activity)
    /**
     * Read only at construction; a later change in preferences is not seen until a new adapter is
     * made, except for a password changed through sendChangeAlarmPassword.
     */
    private var phoneNumber: String? = getAlarmPhoneNumber()
    private var password: String? = getAlarmPassword()

    fun sendTurnOnAlarm() {
        if (checkPasswordAndPhoneNumber()) {
            sendSMS(password + TURN_ON)
        }
    }

    fun sendTurnOffSiren() {
        if (checkPasswordAndPhoneNumber()) {
            sendSMS(password + SIREN_TURN_OFF)
        }
    }

    fun sendTurnOffAlarm() {
        if (checkPasswordAndPhoneNumber()) {
            sendSMS(password + TURN_OFF)
        }
    }

    fun sendCallEnable() {
        sendSMS(password + CALL_ENABLE)
    }

    fun sendCallDisable() {
        sendSMS(password + CALL_DISABLE)
    }

    fun sendSmsEnable() {
        sendSMS(password + SMS_ENABLE)
    }

    fun sendSmsDisable() {
        sendSMS(password + SMS_DISABLE)
    }

    fun sendSirenActivationEnable() {
        sendSMS(password + SIREN_ACTIVATION_ENABLE)
    }

    fun sendSirenActivationDisable() {
        sendSMS(password + SIREN_ACTIVATION_DISABLE)
    }

    fun sendSirenDeactivationEnable() {
        sendSMS(password + SIREN_DEACTIVATION_ENABLE)
    }

    fun sendSirenDeactivationDisable() {
        sendSMS(password + SIREN_DEACTIVATION_DISABLE)
    }

    fun sendChangeAlarmPassword(newPassword: String) {
        // The message is built with the current password before the new one is stored, so it
        // starts with the old code, e.g. "1234#31#5678#" for old 1234 and new 5678; afterwards
        // both the preference and the field hold the new password.
        sendSMS(password + ALARM_CODE + newPassword + "#")
        setAlarmPassword(newPassword)
    }

    fun sendRelayEnable() {
        sendSMS(password + RELAY_ENABLE)
    }

    fun sendRelayDisable() {
        sendSMS(password + RELAY_DISABLE)
    }

    fun sendGetPhoneNumbers() {
        sendSMS(password + GET_PHONE_NUMBER)
    }

    fun sendAlarmPhoneNumber(group: String, newPhoneNumber: String) {
        // Reads the password from preferences at call time instead of using the field; with group
        // "1" and number "123" the text is the password followed by "#51#123#".
        sendSMS(getAlarmPassword() + "#5" + group + "#" + newPhoneNumber + "#")
    }

    fun callOnAlarmPhoneNumber() {
        // Without the call permission this only starts a permission request and returns; the call
        // is placed on a later tap once it is granted.
        if (permissionAdapter.checkPhoneCallPermission()) {

            val callPhone = Intent(Intent.ACTION_CALL)
            callPhone.data = Uri.parse("tel:$phoneNumber")
            activity.startActivity(callPhone)
        }
    }

    /**
     * Does not send by itself: it opens an SMS app with the number and body filled in, and the
     * user confirms there. If no app handles the smsto intent, nothing happens and no message is
     * shown.
     */
    private fun sendSMS(messageText: String) {
        val uri = Uri.parse("smsto:$phoneNumber")
        val intent = Intent(Intent.ACTION_SENDTO, uri)

        intent.putExtra("sms_body", messageText)
        intent.putExtra("exit_on_sent", true)

        if (intent.resolveActivity(context.packageManager) != null) {
            activity.startActivityForResult(intent, 50)
        }
    }

    /**
     * The number is checked first, so when both are missing only the missing-number dialog
     * appears.
     */
    fun checkPasswordAndPhoneNumber(): Boolean {
        if (phoneNumber == null) {
            showCantSendSms(context.getString(R.string.message_missing_number_text))
            return false
        } else if (password == null) {
            showCantSendSms(context.getString(R.string.message_missing_code_text))
            return false
        }
        return true
    }

    private fun getAlarmPhoneNumber(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_ALARM_PHONE_NUMBER, null)

    private fun getAlarmPassword(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_ALARM_PASSWORD, null)

    private fun setAlarmPassword(newPassword: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(SHARED_ALARM_PASSWORD, newPassword)
        editor.apply()
        password = newPassword
    }

    private fun showCantSendSms(message: String) {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(context.getString(R.string.message_send_fail_title))
        dialog.setMessage(message)
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.message_missing_ok)) { dialogInterface, _ -> dialogInterface.dismiss() }
        dialog.show()
    }

    private fun showSnackBarWithMessage() {
        val snackbar = Snackbar.make(activity.findViewById(android.R.id.content), context.getString(R.string.message_sended), Snackbar.LENGTH_LONG)
        val snackbarView = snackbar.view
        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.snackbar_background))
        snackbar.show()
    }

    companion object {
        private const val SHARED_ALARM_PASSWORD = "alarm.password"
        private const val SHARED_ALARM_PHONE_NUMBER = "alarm.phone.number"

        private const val ALARM_CODE = "#31#"
        private const val GET_PHONE_NUMBER = "#50##"

        private const val TURN_OFF = "#1#0#"
        private const val TURN_ON = "#1#1#"
        private const val SIREN_TURN_OFF = "#3#0#"
        private const val CALL_ENABLE = "#15#1#"
        private const val CALL_DISABLE = "#15#0#"
        private const val SMS_ENABLE = "#12#1#"
        private const val SMS_DISABLE = "#12#0#"
        private const val RELAY_ENABLE = "#94#1#"
        private const val RELAY_DISABLE = "#94#0#"

        private const val SIREN_ACTIVATION_ENABLE = "#21#1#"
        private const val SIREN_ACTIVATION_DISABLE = "#21#0#"
        private const val SIREN_DEACTIVATION_ENABLE = "#23#1#"
        private const val SIREN_DEACTIVATION_DISABLE = "#23#0#"
    }
}

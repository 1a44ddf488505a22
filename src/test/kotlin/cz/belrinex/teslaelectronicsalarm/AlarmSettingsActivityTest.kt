/*
 * Checks under Robolectric the text each Alarm settings row hands to the SMS app, or for listening
 * the call it starts. open() stores the alarm's number and the password 1234, launches
 * MainActivity, stores any further settings and taps the Alarm settings button. The lazy settings
 * property does this once per test, and command() plays one row and one dialog button.
 */
package cz.belrinex.teslaelectronicsalarm

import android.Manifest.permission.CALL_PHONE
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AlarmSettingsActivityTest {
    /** Opens Alarm settings from MainActivity, with the settings stored after MainActivity started. */
    private fun open(vararg settings: Pair<String, Any>): ActivityController<AlarmSettingsActivity> {
        // Without these two, MainActivity sends nothing and keeps Alarm settings shut, so they are
        // stored before it starts.
        store("alarm.phone.number" to NUMBER, "alarm.password" to "1234")
        val main = launchMain()
        store(*settings)
        return main.open(R.id.main_settings_alarm, AlarmSettingsActivity::class.java)
    }

    /**
     * Built on first use, so the test that calls open() with PIN settings never creates this
     * instance as well.
     */
    private val settings by lazy { open().get() }

    /** Taps the row, then the button in the dialog it opens; gives the text handed to the SMS app. */
    private fun command(row: Int, button: Int): String? {
        settings.click(row)
        dialogClick(button)
        return settings.sentSms()
    }

    @Test
    fun `phone numbers go out for the group picked in the popup menu`() {
        settings.click(R.id.alarm_settings_phone_numbers)
        val send = dialog().findViewById<View>(android.R.id.button1)
        assertFalse(send.isEnabled)
        dialogClick(R.id.dialog_phone_number_simple_menu)
        // The popup menu has its own window and is not part of the dialog, so its ListView is
        // taken from the application's latest popup window; position 2 is the third item.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        menu.performItemClick(null, 2, 0)
        dialog().findViewById<EditText>(R.id.dialog_phone_number_edittext).setText("+420987654321")
        assertTrue(send.isEnabled)
        dialogClick(android.R.id.button1)
        assertEquals("1234#53#+420987654321#", settings.sentSms())
    }

    /**
     * The four buttons in this order match the order of the expected texts in both tests below, so
     * reordering the list breaks both.
     */
    private val fourButtons = listOf(R.id.dialog_four_buttons_enable_1, R.id.dialog_four_buttons_disable_1,
            R.id.dialog_four_buttons_enable_2, R.id.dialog_four_buttons_disable_2)

    @Test
    fun `calls and SMS`() = assertEquals(listOf("1234#15#1#", "1234#15#0#", "1234#12#1#", "1234#12#0#"),
            fourButtons.map { command(R.id.alarm_settings_calls_and_sms, it) })

    @Test
    fun siren() = assertEquals(listOf("1234#21#1#", "1234#21#0#", "1234#23#1#", "1234#23#0#"),
            fourButtons.map { command(R.id.alarm_settings_siren, it) })

    @Test
    fun `a new alarm password is sent, stored and starts the next command`() {
        settings.click(R.id.alarm_settings_alarm_password)
        dialog().findViewById<EditText>(R.id.dialog_change_password_edittext).setText("5678")
        dialogClick(android.R.id.button1)
        // The change still goes out under the old password 1234; only later commands start with
        // 5678.
        assertEquals("1234#31#5678#", settings.sentSms())
        assertEquals("5678", stored("alarm.password"))
        settings.click(R.id.alar_settings_get_phone_numbers)
        assertEquals("5678#50##", settings.sentSms())
    }

    @Test
    fun relay() = assertEquals(listOf("1234#94#1#", "1234#94#0#"),
            listOf(R.id.dialog_two_buttons_enable_1, R.id.dialog_two_buttons_disable_1)
                    .map { command(R.id.alarm_settings_relay, it) })

    @Test
    fun `listening calls the alarm once CALL_PHONE is granted`() {
        // Before CALL_PHONE is granted, the tap hands nothing to the SMS app and requests only
        // that permission.
        assertNull(command(R.id.alarm_settings_listening, R.id.button))
        assertEquals(listOf(CALL_PHONE), shadowOf(settings).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PHONE)
        settings.click(R.id.alarm_settings_listening)
        dialogClick(R.id.button)
        // With the permission, listening starts a call to the alarm's number rather than sending
        // an SMS.
        val call = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:$NUMBER", call.dataString)
    }

    @Test
    fun `reading back the numbers`() {
        settings.click(R.id.alar_settings_get_phone_numbers)
        assertEquals("1234#50##", settings.sentSms())
    }

    /**
     * open() is called here instead of settings, so the PIN settings are stored before this screen
     * starts.
     */
    @Test
    fun `the PIN pad locks Alarm settings when it comes back, and back waits for the right PIN`() =
            open("user.pin" to "1357", "user.pin.required" to true)
                    .assertLockedOnComingBack(R.id.alarm_settings_pin_view, R.id.alarm_settings_main_view)
}

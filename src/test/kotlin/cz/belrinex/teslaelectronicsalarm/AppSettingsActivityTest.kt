/*
 * Checks under Robolectric what App settings stores: the alarm's number and password, shown by
 * what the next arm command sends, and the app PIN with the switch that requires it. Each test
 * launches MainActivity once in its field initializer, and settings() opens App settings from it
 * anew on each call.
 */
package cz.belrinex.teslaelectronicsalarm

import android.support.design.R.id.snackbar_text
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsActivityTest {
    private val main = launchMain()
    private fun settings() = main.open(R.id.main_settings_app, AppSettingsActivity::class.java).get()

    /** Types the text into the dialog that the row opens and saves it, then goes back to MainActivity. */
    private fun save(row: Int, field: Int, text: String) {
        val settings = settings()
        settings.click(row)
        val save = dialog().findViewById<TextView>(android.R.id.button1)
        // Save must follow the field: disabled while it is empty, enabled with any text, and
        // disabled again once the text is cleared.
        assertFalse(save.isEnabled)
        val edit = dialog().findViewById<EditText>(field)
        edit.setText("1")
        assertTrue(save.isEnabled)
        edit.setText("")
        assertFalse(save.isEnabled)
        edit.setText(text)
        dialogClick(android.R.id.button1)
        settings.onBackPressed()
        // open() left MainActivity stopped, so it is restarted and resumed as it would be when a
        // screen above it closes, before arm() taps its button.
        main.restart().resume()
    }

    /** Taps the app PIN row; the screen shows the pad 150 ms later. */
    private fun AppSettingsActivity.openPinPad() {
        click(R.id.app_settings_pin)
        // A plain idle() runs only the tasks already due, so the delayed showing of the pad needs
        // 150 ms of looper time.
        idle(150)
    }

    private fun arm(): String? {
        main.get().click(R.id.main_turn_on)
        return main.get().sentSms()
    }

    @Test
    fun `the alarm's phone number saved is where the next command goes`() {
        // Only the password is stored, so the number that sentSms() checks can only have come from
        // the dialog.
        store("alarm.password" to "1234")
        save(R.id.app_settings_telephone_number, R.id.dialog_alarm_phone_number_edittext, NUMBER)
        assertEquals("1234#1#1#", arm())
    }

    @Test
    fun `the alarm's password saved starts the next command`() {
        // Here the number is stored, so the password can only come from the dialog.
        store("alarm.phone.number" to NUMBER)
        save(R.id.app_settings_alarm_password, R.id.dialog_alarm_password_edittext, "4321")
        assertEquals("4321#1#1#", arm())
    }

    @Test
    fun `a new app PIN is stored`() {
        val settings = settings()
        settings.openPinPad()
        settings.enterPin("2468")
        assertEquals("2468", stored("user.pin"))
        // 500 ms of looper time lets any delayed return to the settings view run before the view
        // is checked.
        idle(500)
        assertTrue(settings.shows(R.id.app_settings_view))
    }

    @Test
    fun `changing the app PIN asks for the old one first, and Cancel returns`() {
        store("user.pin" to "1357")
        val settings = settings()
        settings.openPinPad()
        val title = settings.findViewById<TextView>(R.id.pin_lock_view_title)
        assertEquals(settings.getString(R.string.app_settings_set_old_pin), title.text)
        settings.enterPin("2468")
        assertTrue(settings.shows(R.id.pin_lock_view_bad_message))
        settings.enterPin("1357")
        assertEquals(settings.getString(R.string.app_settings_set_new_pin), title.text)
        // Cancel comes after the old PIN was accepted but before any new one, so 1357 must stay
        // stored.
        settings.click(R.id.pin_lock_view_cancel)
        assertTrue(settings.shows(R.id.app_settings_view))
        assertEquals("1357", stored("user.pin"))
    }

    @Test
    fun `requiring the PIN is refused until a PIN exists`() {
        val settings = settings()
        settings.click(R.id.app_settings_password_require_switch)
        assertEquals(settings.getString(R.string.app_settings_first_pin_set),
                settings.findViewById<TextView>(snackbar_text).text.toString())
        // stored() gives null for a key that was never written, so this shows that the refused tap
        // wrote nothing, not even false.
        assertNull(stored("user.pin.required"))

        settings.openPinPad()
        settings.enterPin("2468")
        settings.click(R.id.app_settings_password_require_switch)
        assertEquals(true, stored("user.pin.required"))
    }

    @Test
    fun `the PIN pad locks App settings when it comes back, and back waits for the right PIN`() {
        store("user.pin" to "1357", "user.pin.required" to true)
        main.open(R.id.main_settings_app, AppSettingsActivity::class.java)
                .assertLockedOnComingBack(R.id.app_settings_pin_view, R.id.app_settings_view)
    }
}

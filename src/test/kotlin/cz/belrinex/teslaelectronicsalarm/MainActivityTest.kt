/*
 * Checks MainActivity under Robolectric: what it asks for on start, the commands its buttons send
 * by SMS, the messages for a missing number or password, the PIN lock on coming back, and the way
 * to both settings screens. ready() stores the number and the password 1234 before launching;
 * tests that need neither call launchMain() directly.
 */
package cz.belrinex.teslaelectronicsalarm

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.SEND_SMS
import android.arch.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun ready(): ActivityController<out MainActivity> {
        store("alarm.phone.number" to NUMBER, "alarm.password" to "1234")
        return launchMain()
    }

    private fun MainActivity.command(button: Int): String? {
        click(button)
        return sentSms()
    }

    @Test
    fun `starts MyApplication, then MainActivity, which asks for the SMS and phone state permissions`() {
        val main = launchMain().get()
        // assertSame proves that myAppInstance is the very application object Robolectric created.
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.myAppInstance)
        assertEquals(Lifecycle.State.RESUMED, main.lifecycle.currentState)
        assertTrue(main.shows(R.id.main_turn_on))
        // lastRequestedPermission holds only the latest request, so all three permissions must be
        // asked for together.
        assertEquals(setOf(SEND_SMS, READ_SMS, READ_PHONE_STATE),
                shadowOf(main).lastRequestedPermission.requestedPermissions.toSet())
    }

    @Test
    fun arm() = assertEquals("1234#1#1#", ready().get().command(R.id.main_turn_on))

    @Test
    fun disarm() = assertEquals("1234#1#0#", ready().get().command(R.id.main_turn_off))

    @Test
    fun `siren off`() = assertEquals("1234#3#0#", ready().get().command(R.id.main_turn_off_siren))

    @Test
    fun `without a number or a password nothing is sent and alarm settings stay shut`() {
        val controller = launchMain()
        val main = controller.get()
        assertNull(main.command(R.id.main_turn_on))
        assertEquals(main.getString(R.string.message_missing_number_text), dialogMessage())
        // null means nothing but permission requests was started, so Alarm settings did not open.
        assertNull(main.command(R.id.main_settings_alarm))
        assertEquals(main.getString(R.string.message_missing_number_text), dialogMessage())

        store("alarm.phone.number" to NUMBER)
        controller.awayAndBack()
        // With the number stored, the password message shows instead, so a missing number is
        // reported first.
        assertNull(main.command(R.id.main_turn_off))
        assertEquals(main.getString(R.string.message_missing_code_text), dialogMessage())
    }

    @Test
    fun `the PIN pad locks MainActivity when it comes back to the front, not when its settings close`() {
        store("user.pin" to "1357", "user.pin.required" to true)
        val controller = launchMain().awayAndBack()
        val main = controller.get()
        assertTrue(main.shows(R.id.main_pin_view))
        assertFalse(main.shows(R.id.main_view))

        main.enterPin("1358")
        assertTrue(main.shows(R.id.pin_lock_view_bad_message))
        main.tapPad("1", "Del")
        assertFalse(main.shows(R.id.pin_lock_view_bad_message))
        main.enterPin("1357")
        assertTrue(main.shows(R.id.main_view))
        assertFalse(main.shows(R.id.main_pin_view))
        controller.pause().resume() // the permission dialog that the unlock asked for is answered
        assertTrue(main.shows(R.id.main_view))

        // open() stops MainActivity, so coming back from App settings takes the same restart and
        // resume as coming back from the background, yet it must not bring back the pad.
        controller.open(R.id.main_settings_app, AppSettingsActivity::class.java).get().onBackPressed()
        controller.restart().resume()
        assertTrue(main.shows(R.id.main_view))
        controller.awayAndBack()
        assertTrue(main.shows(R.id.main_pin_view))

        // Granting the permissions first checks that the lock does not depend on a pending
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SEND_SMS, READ_SMS, READ_PHONE_STATE)
        main.enterPin("1357")
        controller.awayAndBack()
        assertTrue(main.shows(R.id.main_pin_view))
    }

    @Test
    fun `both settings screens open from MainActivity, and up and back return`() {
        val controller = ready()
        val appSettings = controller.open(R.id.main_settings_app, AppSettingsActivity::class.java).get()
        // clickMenuItem with android.R.id.home plays a tap on the up arrow of the action bar.
        shadowOf(appSettings).clickMenuItem(android.R.id.home)
        assertTrue(appSettings.isFinishing)
        // MainActivity has stayed stopped since open(), so it restarts and resumes before its next
        // button tap.
        controller.restart().resume()
        val alarmSettings = controller.open(R.id.main_settings_alarm, AlarmSettingsActivity::class.java).get()
        alarmSettings.onBackPressed()
        assertTrue(alarmSettings.isFinishing)
    }
}

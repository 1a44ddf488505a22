/*
 * Shared test helpers that launch the app, write and read its default SharedPreferences, click
 * views and dialog buttons, run the main looper and read back what went to the SMS app. Every
 * click helper idles the looper afterwards, so posted work has run before the next assertion.
 * sentSms() consumes the shadow's queue of started activities, so each sent text can be read only
 * once.
 */
package cz.belrinex.teslaelectronicsalarm

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app as Android does, once Robolectric has created MyApplication from the manifest:
 * a stand-in SMS app (an activity for ACTION_SENDTO smsto:) is registered in the package manager,
 * then the manifest's LAUNCHER activity is started.
 */
fun launchMain(): ActivityController<out MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val sms = ComponentName("sms.app", "sms.app.ComposeActivity")
    shadowOf(app.packageManager).apply {
        addActivityIfNotPresent(sms)
        addIntentFilterForActivity(sms, IntentFilter(Intent.ACTION_SENDTO).apply {
            // startActivity treats an implicit intent as carrying CATEGORY_DEFAULT, so without
            // this category the filter would match nothing.
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("smsto")
        })
    }
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // asSubclass throws unless the launcher extends MainActivity, which lets the controller carry
    // the MainActivity type.
    val launcher = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(launcher, launch).setup()
}

const val NUMBER = "+420123456789"

fun store(vararg settings: Pair<String, Any>) {
    val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
    for ((key, value) in settings) {
        // Any value that is not a Boolean must be a String, or the cast throws. commit() writes
        // synchronously, so a read right after it sees the values.
        if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value as String)
    }
    editor.commit()
}

/**
 * The raw map gives null for an absent key and keeps a Boolean as a Boolean, which lets tests tell
 * unset from false.
 */
fun stored(key: String): Any? = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).all[key]

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun Activity.click(id: Int) {
    // An id missing from the layout throws a NullPointerException here.
    findViewById<View>(id).performClick()
    idle()
}

fun Activity.shows(id: Int) = findViewById<View>(id).isShown

fun dialog(): Dialog = ShadowDialog.getLatestDialog()

fun dialogClick(id: Int) {
    dialog().findViewById<View>(id).performClick()
    idle()
}

fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message).text.toString()

/** The text the last command handed to the SMS app, checking that it went to the alarm's number. */
fun Activity.sentSms(): String? = generateSequence { shadowOf(this).nextStartedActivity }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }?.let {
    // The sequence pulls started intents, skips permission requests, and gives null once the queue
    // is empty; the first other intent must be the SENDTO to the alarm's number.
    assertEquals(Intent.ACTION_SENDTO, it.action)
    assertEquals("smsto:$NUMBER", it.dataString)
    it.getStringExtra("sms_body")
}

/** Taps the keys of the PIN pad that are labelled so. */
fun Activity.tapPad(vararg keys: String) {
    // Each key is found by its label among the pad's direct children, which must all be Buttons;
    // an unknown label makes first() throw.
    val pad = findViewById<ViewGroup>(R.id.pin_lock_view)
    for (key in keys) {
        (0 until pad.childCount).map { pad.getChildAt(it) as Button }.first { it.text == key }.performClick()
    }
    // One idle after all the keys, so the screen's reaction to a complete PIN has run before the
    // caller checks.
    idle()
}

fun Activity.enterPin(pin: String) = tapPad(*pin.map { it.toString() }.toTypedArray())

/** Opens the screen that the button starts, as Android would: this one stops, the other one starts. */
fun <T : Activity> ActivityController<out MainActivity>.open(button: Int, screen: Class<T>): ActivityController<T> {
    get().click(button)
    val intent = shadowOf(get()).nextStartedActivity
    assertEquals(screen.name, intent.component!!.className)
    // MainActivity stops before the new screen is set up, in the order of an activity switch;
    // callers restart and resume it to go back.
    pause().stop()
    return Robolectric.buildActivity(screen, intent).setup()
}

/** The screen goes to the background and comes back to the front. */
fun <T : Activity> ActivityController<T>.awayAndBack(): ActivityController<T> = pause().stop().restart().resume()

/**
 * The screen, first shown unlocked, stays so when the device turns. It comes back to the front
 * behind the PIN pad (PIN 1357), also when Android dropped it in the background and makes it
 * again, and when the device turns: back stays, a wrong PIN shows the error, the right one shows
 * [content] again and back returns.
 */
fun <T : Activity> ActivityController<T>.assertLockedOnComingBack(pinView: Int, content: Int) {
    assertTrue(recreate().get().shows(content))
    // Android saves state as it stops a screen sent to the background; this bundle is what it
    // keeps in case it drops the activity.
    val state = Bundle().also { pause().stop().saveInstanceState(it) }
    // A second instance built from the same intent and that bundle is the activity made again, and
    // it must open on the pad.
    assertTrue(Robolectric.buildActivity(get().javaClass, get().intent).setup(state).get().shows(pinView))
    restart().resume()
    assertTrue(get().shows(pinView))
    val screen = recreate().get()
    assertTrue(screen.shows(pinView))
    screen.onBackPressed()
    assertFalse(screen.isFinishing)
    screen.enterPin("1358")
    assertTrue(screen.shows(R.id.pin_lock_view_bad_message))
    screen.enterPin("1357")
    assertTrue(screen.shows(content))
    screen.onBackPressed()
    assertTrue(screen.isFinishing)
}

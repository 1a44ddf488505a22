/*
 * Shows the alarm control screen, optionally behind a PIN pad, and turns its buttons into SMS
 * commands through MessageAdapter. On each resume it reads the PIN setting and stored PIN from
 * MyApplication and, unless showLockScreen was cleared, hides the controls and shows the pad.
 * showLockScreen is the shared flag: opening either settings screen, or a permission check that
 * starts a request after unlocking, clears it before this activity pauses, and onResume sets it
 * back to true after reading it. A correct PIN restores the controls and runs the permission
 * check.
 */
package cz.belrinex.teslaelectronicsalarm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.andrognito.pinlockview.PinLockListener
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    private lateinit var messageAdapter: MessageAdapter
    private lateinit var permissionAdapter: PermissionAdapter

    // Both are reloaded from MyApplication on every resume; the lock shows only when a PIN is
    // required and one is stored.
    private var pinRequired: Boolean = false
    private var userPin: String? = null
    private var showLockScreen: Boolean = true

    private val pinLockListener = object : PinLockListener {
        override fun onPinChange(pinLength: Int, intermediatePin: String) {
            // Do nothing
        }

        // Compares the full entry with the stored PIN as strings; a wrong entry clears the pad and
        // shows the error instead of leaving the digits in place.
        override fun onComplete(pin: String) {
            if (pin == userPin) {
                supportActionBar?.show()
                main_pin_view.visibility = View.GONE
                main_view.visibility = View.VISIBLE
                main_background.visibility = View.VISIBLE

                // A permission dialog pauses this screen; its answer must not lock it again.
                showLockScreen = permissionAdapter.checkPermissionsWithResult()
            } else {
                pin_lock_view.resetPinLockView()
                pin_lock_view_bad_message.visibility = View.VISIBLE
            }
        }

        // Hides the wrong-PIN message again when the pad reports an empty entry.
        override fun onEmpty() {
            pin_lock_view_bad_message.visibility = View.INVISIBLE
        }

    }


    companion object {
        fun getStartIntent(context: Context) = Intent(context, MainActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        messageAdapter = MessageAdapter(this, this)
        permissionAdapter = PermissionAdapter(this)
        setupView()
        requestAppPermission()
    }

    override fun onResume() {
        super.onResume()
        // Recreated on each resume because the adapter reads the phone number and password only
        // when constructed, so values saved on the settings screens take effect here.
        messageAdapter = MessageAdapter(this, this)

        pinRequired = MyApplication.myAppInstance.getPinReguired()
        userPin = MyApplication.myAppInstance.getUserPin()

        if (pinRequired && showLockScreen && userPin != null) {
            supportActionBar?.hide()
            showInputPasswordOnResume()
        }

        // Reset after every resume. Only a return from this app's own settings screens or
        // permission dialog skips the lock; any other trip away asks again.
        showLockScreen = true

    }

    private fun setupView() {
        main_turn_on.setOnClickListener { messageAdapter.sendTurnOnAlarm() }
        main_turn_off.setOnClickListener { messageAdapter.sendTurnOffAlarm() }
        main_turn_off_siren.setOnClickListener { messageAdapter.sendTurnOffSiren() }
        main_settings_app.setOnClickListener { startAppSettingsActivity() }

        main_settings_alarm.setOnClickListener {
            // The alarm settings screen opens only when a number and password are stored;
            // otherwise the adapter shows a dialog and nothing is started.
            if (messageAdapter.checkPasswordAndPhoneNumber()) {
                startAlarmSettingActivity()
            }
        }
    }

    private fun startAppSettingsActivity() {
        showLockScreen = false
        startActivity(AppSettingsActivity.getStartIntent(this))
    }

    private fun startAlarmSettingActivity() {
        showLockScreen = false
        startActivity(AlarmSettingsActivity.getStartIntent(this))
    }

    private fun requestAppPermission() {
        permissionAdapter.checkPermissions()
    }

    private fun showInputPasswordOnResume() {
        main_pin_view.visibility = View.VISIBLE
        main_view.visibility = View.GONE
        main_background.visibility = View.GONE
        pin_lock_view_bad_message.visibility = View.INVISIBLE

        // Reset and listener are applied again on every lock, clearing any digits left from a
        // previous attempt; the length comes from the fixed size in MyApplication, four.
        pin_lock_view.resetPinLockView()
        pin_lock_view.attachIndicatorDots(indicator_dots)

        pin_lock_view.setPinLength(MyApplication.myAppInstance.getUserPinSize())
        pin_lock_view.setTextColor(ContextCompat.getColor(this, R.color.blue))
        pin_lock_view.setPinLockListener(pinLockListener)
    }

}

/*
 * A settings screen that turns each tap on a settings row into a dialog, and each confirmed dialog
 * choice into one call on a shared MessageAdapter. An optional PIN lock sits in front of the
 * screen. onCreate reads whether a PIN is required and what it is, and onResume swaps the main
 * view for a PinLockView. The listener's onComplete swaps the views back once the right PIN is
 * entered. The lock flag is kept across recreation through the saved instance state, so rotating
 * the screen does not force a new PIN entry, but coming back from the background does.
 */
package cz.belrinex.teslaelectronicsalarm

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.PopupMenu
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.andrognito.pinlockview.PinLockListener
import com.andrognito.pinlockview.PinLockView

class AlarmSettingsActivity : AppCompatActivity() {

    private lateinit var messageAdapter: MessageAdapter
    /**
     * True only while the PIN screen is shown. It blocks back navigation and also marks the saved
     * state as locked.
     */
    private var disableBackButton: Boolean = false
    /**
     * pinRequired and userPin are read once in onCreate. A change made elsewhere is seen only when
     * this activity is created again.
     */
    private var pinRequired = false
    private var userPin: String? = null
    private var showLockScreen = false

    companion object {
        private const val STATE_LOCKED = "state.locked"

        /**
         * Plain explicit intent with no extras; the activity needs nothing passed in to start.
         */
        fun getStartIntent(context: Context): Intent {
            return Intent(context, AlarmSettingsActivity::class.java)
        }
    }

    /* LIFECYCLE -------------------------------------------------------------------------------*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_settings)
        // Every dialog action in this screen goes through this single adapter instance.
        messageAdapter = MessageAdapter(this, this)
        pinRequired = MyApplication.myAppInstance.getPinReguired()
        userPin = MyApplication.myAppInstance.getUserPin()
        // False so the first onResume right after onCreate skips the PIN screen, unless the
        // activity is made again after it was locked or left; onResume then sets it true for every
        // later resume.
        showLockScreen = savedInstanceState?.getBoolean(STATE_LOCKED) ?: false
        setupView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow is routed through onBackPressed, so it is blocked by the same flag
        // while the PIN screen is up.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (!disableBackButton) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // All three must hold. With a null userPin the screen never locks, even when pinRequired
        // is true.
        if (pinRequired && showLockScreen && userPin != null) {
            disableBackButton = true
            supportActionBar?.hide()
            showInputPasswordOnResume()
        }
        // Set after the check, so the resume right after a fresh onCreate is skipped, but any
        // later resume, such as returning from another app, locks again.
        showLockScreen = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved true if the PIN screen is up, or if the activity is going away for any reason
        // other than a configuration change. Example: rotating while unlocked gives false || !true
        // = false, so the rebuilt activity opens unlocked. Rotating while locked gives true, so
        // the PIN screen comes back.
        outState.putBoolean(STATE_LOCKED, disableBackButton || !isChangingConfigurations)
    }

    /* UI --------------------------------------------------------------------------------------*/

    private fun setupView() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<LinearLayout>(R.id.alarm_settings_phone_numbers).setOnClickListener {
            showPhoneNumberDialog()
        }

        findViewById<LinearLayout>(R.id.alarm_settings_calls_and_sms).setOnClickListener {
            showCallsAndSmsDialog()
        }

        findViewById<LinearLayout>(R.id.alarm_settings_siren).setOnClickListener {
            showSirenDialog()
        }

        findViewById<LinearLayout>(R.id.alarm_settings_alarm_password).setOnClickListener {
            showAlarmPasswordDialog()
        }

        findViewById<LinearLayout>(R.id.alarm_settings_relay).setOnClickListener {
            showRelayDialog()
        }

        findViewById<LinearLayout>(R.id.alarm_settings_listening).setOnClickListener {
            showListeningDialog()
        }

        // The view id is used as it stands; this row sends its request at once, with no dialog.
        findViewById<LinearLayout>(R.id.alar_settings_get_phone_numbers).setOnClickListener {
            sendMessageGetPhones()
        }
    }

    private fun showPhoneNumberDialog() {
        val contentView =
            LayoutInflater.from(this).inflate(R.layout.dialog_phone_numbers, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(R.string.alarm_settings_phone_numbers_description)
            .setTitle(R.string.alarm_settings_phone_numbers_title)
            .setView(contentView)

        val simpleMenu = contentView.findViewById<LinearLayout>(R.id.dialog_phone_number_simple_menu)
        val groupSimpleMenuText = contentView.findViewById<TextView>(R.id.dialog_phone_number_simple_menu_text)
        val phoneNumber = contentView.findViewById<EditText>(R.id.dialog_phone_number_edittext)

        // Sends the group label currently shown in the menu text along with the typed number. Both
        // go as plain strings, with no format check here.
        dialogBuilder.setPositiveButton(
            R.string.alarm_settings_send,
            { _, _ ->
                messageAdapter.sendAlarmPhoneNumber(
                    groupSimpleMenuText.text.toString(), phoneNumber.text.toString()
                )
            })

        dialogBuilder.setNegativeButton(
            R.string.alarm_settings_cancel
        ) { dialog, _ -> dialog.cancel() }

        val dialog = dialogBuilder.create()
        dialog.show()

        // Disable button
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The dialog's buttons exist only after show(), so this must follow dialog.show(). It
        // starts disabled so an empty number cannot be sent until the watcher re-enables it.
        button.isEnabled = false

        // Edittext changed listener
        edtiTextChangedListener(phoneNumber, dialog)

        // Open keyboard for input phone number
        openKeyboard(phoneNumber)

        // Popupmenu for group choose
        val groupChooseMenu = PopupMenu(this, dialog.findViewById<LinearLayout>(R.id.dialog_phone_number_simple_menu))
        groupChooseMenu.inflate(R.menu.alarm_settings_phone_group_menu)
        groupChooseMenu.setOnMenuItemClickListener { item: MenuItem? ->
            groupSimpleMenuText.text = item?.title
            true
        }
        simpleMenu.setOnClickListener {
            groupChooseMenu.show()
        }
    }

    private fun showCallsAndSmsDialog() {
        val contentView =
            LayoutInflater.from(this).inflate(R.layout.dialog_four_buttons, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(R.string.alarm_settings_calls_and_sms_description)
            .setTitle(R.string.alarm_settings_calls_and_sms_title)
            .setView(contentView)

        // Each of the four buttons sends one command and then closes the dialog. The negative
        // button only closes it, with nothing sent.
        val enaCall = contentView.findViewById<Button>(R.id.dialog_four_buttons_enable_1)
        val disCall = contentView.findViewById<Button>(R.id.dialog_four_buttons_disable_1)
        val enaSms = contentView.findViewById<Button>(R.id.dialog_four_buttons_enable_2)
        val disSms = contentView.findViewById<Button>(R.id.dialog_four_buttons_disable_2)

        dialogBuilder.setNegativeButton(
            R.string.alarm_settings_cancel
        ) { dialog, _ -> dialog.cancel() }

        val dialog = dialogBuilder.create()
        dialog.show()

        enaCall.setOnClickListener {
            messageAdapter.sendCallEnable()
            dialog.dismiss()
        }

        disCall.setOnClickListener {
            messageAdapter.sendCallDisable()
            dialog.dismiss()
        }

        enaSms.setOnClickListener {
            messageAdapter.sendSmsEnable()
            dialog.dismiss()
        }

        disSms.setOnClickListener {
            messageAdapter.sendSmsDisable()
            dialog.dismiss()
        }
    }

    private fun showSirenDialog() {
        val contentView =
            LayoutInflater.from(this).inflate(R.layout.dialog_four_buttons, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(R.string.alarm_settings_siren_settings_description)
            .setTitle(R.string.alarm_settings_siren_title)
            .setView(contentView)

        val title1 = contentView.findViewById<TextView>(R.id.dialog_four_buttons_title_1)
        val title2 = contentView.findViewById<TextView>(R.id.dialog_four_buttons_title_2)
        val sirenEna1 = contentView.findViewById<Button>(R.id.dialog_four_buttons_enable_1)
        val sirenDis1 = contentView.findViewById<Button>(R.id.dialog_four_buttons_disable_1)
        val sirenEna2 = contentView.findViewById<Button>(R.id.dialog_four_buttons_enable_2)
        val sirenDis2 = contentView.findViewById<Button>(R.id.dialog_four_buttons_disable_2)
        // This reuses the four-button layout and relabels the two rows, so the first pair maps to
        // siren activation and the second pair to siren deactivation.
        title1.text = getString(R.string.settings_siren_activation)
        title2.text = getString(R.string.settings_siren_deactivation)

        dialogBuilder.setNegativeButton(
            R.string.alarm_settings_cancel
        ) { dialog, _ -> dialog.cancel() }

        val dialog = dialogBuilder.create()
        dialog.show()

        sirenEna1.setOnClickListener {
            messageAdapter.sendSirenActivationEnable()
            dialog.dismiss()
        }

        sirenDis1.setOnClickListener {
            messageAdapter.sendSirenActivationDisable()
            dialog.dismiss()
        }

        sirenEna2.setOnClickListener {
            messageAdapter.sendSirenDeactivationEnable()
            dialog.dismiss()
        }

        sirenDis2.setOnClickListener {
            messageAdapter.sendSirenDeactivationDisable()
            dialog.dismiss()
        }
    }

    private fun showAlarmPasswordDialog() {
        val contentView =
            LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(R.string.alarm_settings_alarm_password_description)
            .setTitle(R.string.alarm_settings_alarm_password_title)
            .setView(contentView)

        val alarmPassword = contentView.findViewById<EditText>(R.id.dialog_change_password_edittext)
        // Sends the raw field text. The watcher keeps this button enabled only while the text is
        // non-empty.
        dialogBuilder.setPositiveButton(
            R.string.alarm_settings_send,
            { _, _ ->
                messageAdapter.sendChangeAlarmPassword(
                    alarmPassword.text.toString()
                )
            })

        dialogBuilder.setNegativeButton(
            R.string.alarm_settings_cancel
        ) { dialog, _ -> dialog.cancel() }

        val dialog = dialogBuilder.create()
        dialog.show()

        // Disable button
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.isEnabled = false

        // Edittext changed listener
        edtiTextChangedListener(alarmPassword, dialog)

        // Open keyboard for input password
        openKeyboard(alarmPassword)
    }

    private fun showRelayDialog() {
        val contentView =
            LayoutInflater.from(this).inflate(R.layout.dialog_two_buttons, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(R.string.alarm_settings_rele_description)
            .setTitle(R.string.alarm_settings_rele_title)
            .setView(contentView)

        // Same pattern as the four-button dialogs: one command per button, then dismiss.
        val releOn = contentView.findViewById<Button>(R.id.dialog_two_buttons_enable_1)
        val releOff = contentView.findViewById<Button>(R.id.dialog_two_buttons_disable_1)

        dialogBuilder.setNegativeButton(
            R.string.alarm_settings_cancel
        ) { dialog, _ -> dialog.cancel() }

        val dialog = dialogBuilder.create()
        dialog.show()
        releOn.setOnClickListener {
            messageAdapter.sendRelayEnable()
            dialog.dismiss()
        }

        releOff.setOnClickListener {
            messageAdapter.sendRelayDisable()
            dialog.dismiss()
        }
    }

    private fun showListeningDialog() {
        val contentView =
            LayoutInflater.from(this).inflate(R.layout.dialog_one_button, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(R.string.alarm_settings_listening_description)
            .setTitle(R.string.alarm_settings_listening_title)
            .setView(contentView)

        // The single button's label is set here, because the shared layout is generic.
        val listeningButton = contentView.findViewById<Button>(R.id.button)
        listeningButton.text = getString(R.string.alarm_settings_listening_button)

        dialogBuilder.setNegativeButton(
            R.string.alarm_settings_cancel
        ) { dialog, _ -> dialog.cancel() }

        val dialog = dialogBuilder.create()
        dialog.show()

        listeningButton.setOnClickListener {
            messageAdapter.callOnAlarmPhoneNumber()
            dialog.dismiss()
        }
    }

    /**
     * Sent directly on a tap, without any confirmation step.
     */
    private fun sendMessageGetPhones() {
        messageAdapter.sendGetPhoneNumbers()
    }

    /* HELPERS FUNCTIONS ------------------------------------------------------------------------*/

    private fun openKeyboard(editText: EditText) {
        // Deferred with post so focus and the soft-input request run after the dialog's view is
        // attached; run at once, they may be ignored.
        editText.post {
            editText.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Only emptiness is checked. For example, typing "5" enables the positive button and deleting
     * back to "" disables it again. Any non-empty text, including spaces, counts.
     */
    private fun edtiTextChangedListener(editText: EditText, dialog: AlertDialog) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // The button is looked up again on each change rather than captured, so it works
                // for any dialog passed in after show().
                button.isEnabled = !TextUtils.isEmpty(s)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    /*AUTHORIZATION FUNCTIONS---------------------------------------------------------------------*/

    private val pinLockListener: PinLockListener = object : PinLockListener {
        override fun onPinChange(pinLength: Int, intermediatePin: String) {
        }

        // Called once the entered digits reach the length set by setPinLength. The PIN is compared
        // as a string with userPin.
        override fun onComplete(pin: String) {
            if (pin == userPin) {
                // On a match the action bar, main view and back navigation are restored, undoing
                // what onResume and showInputPasswordOnResume set.
                supportActionBar?.show()
                findViewById<View>(R.id.alarm_settings_pin_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.alarm_settings_main_view).visibility = View.VISIBLE
                disableBackButton = false
            } else {
                // On a mismatch the dots are cleared for a new attempt and the error text is
                // shown. There is no limit on attempts.
                findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                findViewById<TextView>(R.id.pin_lock_view_bad_message).visibility = View.VISIBLE
            }
        }

        override fun onEmpty() {
            // Hides the error text once the entry is cleared, so it does not linger over a fresh
            // attempt.
            findViewById<TextView>(R.id.pin_lock_view_bad_message).visibility = View.INVISIBLE
        }

    }

    /**
     * Called on every locked resume. It first clears any partial entry left from an earlier lock,
     * then configures the PinLockView.
     */
    private fun showInputPasswordOnResume() {

        //Set visibility
        findViewById<View>(R.id.alarm_settings_pin_view).visibility = View.VISIBLE
        // The main settings view is hidden so none of its rows can be tapped until onComplete
        // restores it.
        findViewById<LinearLayout>(R.id.alarm_settings_main_view).visibility = View.GONE
        findViewById<TextView>(R.id.pin_lock_view_bad_message).visibility = View.INVISIBLE

        //Set pin lock view
        findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
        findViewById<PinLockView>(R.id.pin_lock_view)
            .attachIndicatorDots(findViewById(R.id.indicator_dots))
        // The PIN length comes from the application each time, so onComplete fires after exactly
        // that many digits.
        findViewById<PinLockView>(R.id.pin_lock_view).setPinLength(MyApplication.myAppInstance.getUserPinSize())
        findViewById<PinLockView>(R.id.pin_lock_view).textColor = ContextCompat.getColor(this, R.color.blue)
        // Attaching the listener again on each lock replaces the previous one rather than stacking
        // them, since it is the same object.
        findViewById<PinLockView>(R.id.pin_lock_view).setPinLockListener(pinLockListener)

    }
}

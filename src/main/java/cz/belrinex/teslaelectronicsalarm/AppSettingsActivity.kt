/*
 * Settings screen that keeps a user PIN, a "PIN required" flag, and an alarm phone number and
 * password in the default shared preferences, with each value mirrored in a field. One
 * pin_lock_view is reused for three flows by swapping its listener: checking the old PIN, entering
 * a new PIN, and unlocking the screen on resume. Switching between app_settings_pin_view and
 * app_settings_view decides whether the PIN panel or the settings list is shown. onCreate loads
 * the preferences before setupView runs. onResume and onSaveInstanceState work together through
 * showLockScreen and STATE_LOCKED to decide when the PIN must be entered.
 */
package cz.belrinex.teslaelectronicsalarm

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.andrognito.pinlockview.PinLockListener

import kotlinx.android.synthetic.main.activity_app_settings.*
import kotlinx.android.synthetic.main.dialog_alarm_password.view.*
import kotlinx.android.synthetic.main.dialog_alarm_phone_number.view.*

class AppSettingsActivity : AppCompatActivity() {

    // Cached copies of the stored preferences. They are loaded in onCreate and updated by each
    // setter, so the listeners and dialogs compare against them without reading storage again.
    // Null means nothing has been saved yet.
    private var userPin: String? = null
    private var alarmPhoneNumber: String? = null
    private var alarmPassword: String? = null
    private var pinRequired: Boolean = false
    // True only while the resume lock screen is shown. It blocks back and up navigation and is
    // saved in onSaveInstanceState, so a locked screen stays locked when the activity is
    // recreated.
    private var disableBackButton: Boolean = false

    // False only until the first onResume after a start without saved state. onResume then sets it
    // to true, so every later resume locks the screen when pinRequired is set.
    private var showLockScreen: Boolean = false

    // Checks the current PIN before a new one may be set. On a match it hands the same view to
    // mNewPinLockListener; on a mismatch it clears the typed digits and shows the error.
    private val mOldPinLockListener = object : PinLockListener{
        override fun onComplete(pin: String) {
            if(pin ==userPin) {
                showInputNewPassword()
                // showInputNewPassword resets the view but leaves the messages alone, so a
                // leftover error is hidden here.
                pin_lock_view_bad_message.visibility = View.INVISIBLE
            }else{
                pin_lock_view.resetPinLockView()
                pin_lock_view_bad_message.visibility = View.VISIBLE
            }

        }
        // Hides the error as soon as the typed PIN is empty again.
        override fun onEmpty() {
            pin_lock_view_bad_message.visibility = View.INVISIBLE
        }

        override fun onPinChange(pinLength: Int, intermediatePin: String) {

        }

    }

    // Any completed PIN of PIN_SIZE digits is saved at once, with no second entry to confirm it.
    private val mNewPinLockListener = object : PinLockListener{
        override fun onComplete(pin: String) {
            setUserPin(pin)
        }
        override fun onEmpty() {
            pin_lock_view_bad_message.visibility = View.INVISIBLE
        }

        override fun onPinChange(pinLength: Int, intermediatePin: String) {

        }

    }

    // Used only by the resume lock. A match restores the action bar and the settings list and
    // allows back navigation again.
    private val mOnResumePinLockListener = object : PinLockListener{
        override fun onComplete(pin: String) {
            if(pin ==userPin) {
                supportActionBar?.show()
                app_settings_pin_view.visibility = View.GONE
                app_settings_view.visibility = View.VISIBLE
                disableBackButton = false
            }else{
                pin_lock_view.resetPinLockView()
                pin_lock_view_bad_message.visibility = View.VISIBLE
            }

        }
        override fun onEmpty() {
            pin_lock_view_bad_message.visibility = View.INVISIBLE
        }

        override fun onPinChange(pinLength: Int, intermediatePin: String) {

        }

    }



    // Preferences are read before setupView because setupView sets the switch from pinRequired and
    // its listener tests userPin.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_settings)
        userPin = getUserPin()
        alarmPhoneNumber = getAlarmPhoneNumber()
        alarmPassword = getAlarmPassword()
        pinRequired = getPinReguired()
        // A fresh launch has no bundle, so this gives false and the first onResume skips the lock.
        showLockScreen = savedInstanceState?.getBoolean(STATE_LOCKED) ?: false
        setupView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    // Back closes an open PIN panel, and otherwise leaves the screen. While disableBackButton is
    // true, both are ignored, so the lock can only be left with the right PIN. The up arrow also
    // comes through here via onOptionsItemSelected.
    override fun onBackPressed() {
        if(app_settings_pin_view.visibility ==View.VISIBLE && !disableBackButton){
            app_settings_pin_view.visibility = View.GONE
            app_settings_view.visibility = View.VISIBLE
        }else{
            if (!disableBackButton)
                super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The lock screen is skipped on the first resume right after onCreate, unless the activity
        // is made again after it was locked or left
        if( pinRequired && showLockScreen) {
            // Hiding the action bar removes the up arrow, which would otherwise be a second way
            // out besides the blocked back key.
            disableBackButton = true
            supportActionBar?.hide()
            showInputPasswordOnResume()
        }
        // This is set after the check, so only resumes after the first one are affected.
        showLockScreen = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Rotating while unlocked gives false || !true = false, so the new instance skips the lock
        // on its first resume. Leaving the app gives true, so the PIN is asked on return. If the
        // screen is locked during a rotation, disableBackButton keeps it true.
        outState.putBoolean(STATE_LOCKED, disableBackButton || !isChangingConfigurations)
    }

    private fun setupView() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        app_settings_pin.setOnClickListener {
            // Handler() binds to the main looper here, and the PIN panel opens 150 ms after the
            // click.
            Handler().postDelayed({showSetAppPassword()},150)
        }

        pin_lock_view_cancel.setOnClickListener {
            app_settings_pin_view.visibility = View.GONE
            app_settings_view.visibility = View.VISIBLE
        }

        // The switch can only be turned on once a PIN exists. Otherwise it is forced back off and
        // a snackbar asks for a PIN first.
        app_settings_password_require_switch.setOnCheckedChangeListener { compoundButton, isChecked ->
            if(userPin == null){
               app_settings_password_require_switch.isChecked = false
               showSnackBarFirstSetPin()
            } else {
                setPinRequired(isChecked)
            }
        }

        // The listener is attached first, so restoring a stored true runs it and writes the same
        // value back.
        app_settings_password_require_switch.isChecked = pinRequired

        app_settings_telephone_number.setOnClickListener {
            showPhoneNumberDialog()
        }

        app_settings_alarm_password.setOnClickListener {
            showAlarmPasswordDialog()
        }

    }

    private fun showSnackBarFirstSetPin() {
        val snackbar = Snackbar.make(app_settings_main_view, getString(R.string.app_settings_first_pin_set), Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(this,R.color.snackbar_background))
        snackbar.show()
    }


    // Prepares the PIN panel for setting a PIN. Cancel is visible and both messages are hidden.
    private fun showPinView() {
        app_settings_pin_view.visibility = View.VISIBLE
        pin_lock_view_cancel.visibility = View.VISIBLE
        pin_lock_view_bad_message.visibility = View.INVISIBLE
        pin_lock_view_save_message.visibility = View.INVISIBLE
        app_settings_view.visibility = View.GONE
    }

    // Entry point for changing the PIN. If a PIN is already stored, it must be entered before a
    // new one is accepted.
    internal fun showSetAppPassword() {
        showPinView()
        if( userPin!= null){
            showInputOldPassword()
        } else {
            showInputNewPassword()
        }
    }

    private fun showInputOldPassword() {
        val message = getString(R.string.app_settings_set_old_pin)
        setPinLockView(mOldPinLockListener,message)

    }

    private fun showInputNewPassword() {
        val message = getString(R.string.app_settings_set_new_pin)
        setPinLockView(mNewPinLockListener,message)
    }

    // Lock variant of showPinView: the cancel button is GONE, so the only way back to the settings
    // is the correct PIN.
    private fun showInputPasswordOnResume() {
        app_settings_pin_view.visibility = View.VISIBLE
        pin_lock_view_bad_message.visibility = View.INVISIBLE
        pin_lock_view_save_message.visibility = View.INVISIBLE
        pin_lock_view_cancel.visibility = View.GONE
        app_settings_view.visibility = View.GONE
        val message = getString(R.string.app_enter_pin)
        setPinLockView(mOnResumePinLockListener,message)
    }




    private fun getUserPin(): String?{
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        return sharedPreferences.getString(SHARED_USER_PIN, null)
    }

    // apply() writes the PIN to storage in the background, while the field is updated at once for
    // the next comparison. The "saved" message stays for 500 ms before the panel is swapped back
    // to the settings list.
    private fun setUserPin(newPin:String?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()
        editor.putString(SHARED_USER_PIN, newPin)
        editor.apply()
        pin_lock_view_save_message.visibility = View.VISIBLE
        userPin = newPin
        Handler().postDelayed(
                {app_settings_pin_view.visibility = View.GONE
                app_settings_view.visibility = View.VISIBLE}
                ,500)
    }

    // The reset clears digits left over from an earlier flow. Setting a new listener replaces the
    // old one, so only one flow reacts to input. PIN_SIZE sets both the length of a new PIN and
    // when onComplete fires for a check.
    private fun setPinLockView(pinLockListener: PinLockListener,title: String){
        pin_lock_view.resetPinLockView()
        pin_lock_view.attachIndicatorDots(indicator_dots)
        pin_lock_view.pinLength = PIN_SIZE
        pin_lock_view_title.text = title
        pin_lock_view.setTextColor(ContextCompat.getColor(this,R.color.blue))
        pin_lock_view.setPinLockListener(pinLockListener)
    }


    private fun getPinReguired(): Boolean{
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        return sharedPreferences.getBoolean(SHARED_PIN_REQUIRED, false)
    }

    // Storage and the field are updated together, so a later onResume sees the new value without
    // reading storage.
    private fun setPinRequired(required:Boolean) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()
        editor.putBoolean(SHARED_PIN_REQUIRED, required)
        editor.apply()
        pinRequired = required
    }

    // The positive button starts disabled when no number is stored and is turned on by the text
    // watcher once the field is not empty. getButton is only called after show(), because
    // AlertDialog creates its buttons when it is shown.
    private fun showPhoneNumberDialog(){
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_alarm_phone_number,null)

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder
                .setMessage(R.string.app_settings_alarm_phone_number_description)
                .setTitle(R.string.app_settings_alarm_phone_number_title)
                .setView(dialogView)

        val alarmPhoneNumberEditText = dialogView.dialog_alarm_phone_number_edittext

        alertDialogBuilder.setPositiveButton(R.string.app_settings_set_alarm_phone_save) { _,i ->
            setAlarmPhoneNumber(alarmPhoneNumberEditText.text.toString())
        }
        alertDialogBuilder.setNegativeButton(R.string.app_settings_set_alarm_phone_cancel) { dialog, which ->
            dialog.cancel()
        }


        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
        if (alarmPhoneNumber != null){
            alarmPhoneNumberEditText.setText(alarmPhoneNumber)
            // Places the cursor after the prefilled number.
            alarmPhoneNumberEditText.setSelection(alarmPhoneNumber!!.length);
        }else{
            val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button.isEnabled = false
        }
        edtiTextChangedListener(alarmPhoneNumberEditText,alertDialog)
        openKeyboard(alarmPhoneNumberEditText)
    }

    // Saves whatever text the dialog holds; the watcher only lets the save button work when that
    // text is not empty.
    private fun setAlarmPhoneNumber(phoneNumber:String?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()
        editor.putString(SHARED_ALARM_PHONE_NUMBER, phoneNumber)
        editor.apply()
        alarmPhoneNumber = phoneNumber
    }

    private fun getAlarmPhoneNumber(): String?{
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        return sharedPreferences.getString(SHARED_ALARM_PHONE_NUMBER, null)
    }

    // Same flow as showPhoneNumberDialog, but for the alarm password. It uses the phone dialog's
    // save and cancel labels.
    private fun showAlarmPasswordDialog(){
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_alarm_password,null)

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder
                .setMessage(R.string.app_settings_alarm_password_description)
                .setTitle(R.string.app_settings_alarm_password_title)
                .setView(dialogView)

        val alarmPasswordEditText = dialogView.dialog_alarm_password_edittext

        alertDialogBuilder.setPositiveButton(R.string.app_settings_set_alarm_phone_save) { _,i ->
            setAlarmPassword(alarmPasswordEditText.text.toString())
        }
        alertDialogBuilder.setNegativeButton(R.string.app_settings_set_alarm_phone_cancel) { dialog, which ->
            dialog.cancel()
        }


        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
        if (alarmPassword != null){
            alarmPasswordEditText.setText(alarmPassword)
            alarmPasswordEditText.setSelection(alarmPassword!!.length)
        }else{
            val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button.isEnabled = false
        }
        edtiTextChangedListener(alarmPasswordEditText,alertDialog)
        openKeyboard(alarmPasswordEditText)
    }

    private fun setAlarmPassword(password:String?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()
        editor.putString(SHARED_ALARM_PASSWORD, password)
        editor.apply()
        alarmPassword = password
    }

    private fun getAlarmPassword(): String?{
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        return sharedPreferences.getString(SHARED_ALARM_PASSWORD, null)
    }

    // post defers focus and the keyboard request until the view is attached to the shown dialog
    // window.
    private fun openKeyboard(editText: EditText){
        editText.post {
            editText.requestFocus();
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // After each edit, the dialog's positive button is enabled only when the text is not empty.
    // The watcher is added after the prefill setText, so the prefill does not fire it.
    private fun edtiTextChangedListener(editText: EditText, dialog:AlertDialog){
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                okButton.isEnabled =  !TextUtils.isEmpty(s)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }



    // Preference keys are shared by each getter and setter pair; STATE_LOCKED is the key in the
    // saved instance bundle.
    companion object {
        private const val SHARED_USER_PIN = "user.pin"
        private const val SHARED_PIN_REQUIRED = "user.pin.required"
        private const val SHARED_ALARM_PHONE_NUMBER = "alarm.phone.number"
        private const val SHARED_ALARM_PASSWORD = "alarm.password"
        private const val STATE_LOCKED = "state.locked"
        /**
         * This is read once, when the companion object is initialized. Because nothing reassigns
         * it, a different size only takes effect in a new process.
         */
        private var PIN_SIZE = MyApplication.myAppInstance.getUserPinSize()

        /**
         * Callers open this screen with this intent; it carries no extras.
         */
        fun getStartIntent(context:Context): Intent{
            return Intent(context, AppSettingsActivity::class.java)
        }

    }


}

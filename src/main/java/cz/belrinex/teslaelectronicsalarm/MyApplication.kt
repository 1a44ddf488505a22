/*
 * Keeps a static reference to the running application, set in onCreate before any activity starts,
 * and reads the PIN lock settings from default shared preferences.
 */
package cz.belrinex.teslaelectronicsalarm

import android.app.Application
import android.preference.PreferenceManager
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

class MyApplication : Application() {
    companion object {
        private const val SHARED_PIN_REQUIRED = "user.pin.required"
        private const val SHARED_USER_PIN = "user.pin"

        private const val PIN_SIZE = 4

        lateinit var myAppInstance: MyApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()

        myAppInstance = this
        Fabric.with(this, Crashlytics())
    }

    /**
     * Unset values give false and null, which keep the lock off; the PIN size is fixed at four.
     */
    fun getPinReguired(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SHARED_PIN_REQUIRED, false)
    }

    fun getUserPin(): String? {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(SHARED_USER_PIN, null)
    }

    fun getUserPinSize() = PIN_SIZE
}

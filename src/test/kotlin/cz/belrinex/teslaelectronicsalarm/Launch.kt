package cz.belrinex.teslaelectronicsalarm

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("smsto")
        })
    }
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val launcher = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(launcher, launch).setup()
}

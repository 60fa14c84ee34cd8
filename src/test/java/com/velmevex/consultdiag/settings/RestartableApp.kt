package com.velmevex.consultdiag.settings

import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.MainActivity
import com.velmevex.consultdiag.Steps
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity and keeps its controller, so a test can end it and start a new one (a new
 * view model reading the stored settings) as a restart of the app would.
 */
internal class RestartableApp(private val compose: ComposeTestRule) {
    private var controller: ActivityController<MainActivity>? = null

    fun start(): Steps {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested.orEmpty())
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller = c
        compose.waitForIdle()
        return Steps(compose).also { it.activity = c.get() }
    }

    fun restart(): Steps {
        controller!!.pause().stop().destroy()
        return start().run("wait:1")
    }
}

package com.velmevex.consultdiag.settings

import androidx.compose.ui.test.junit4.ComposeTestRule
import com.velmevex.consultdiag.MainActivity
import com.velmevex.consultdiag.Steps
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity and keeps its controller, so a test can end it and start a new one (a new
 * view model reading the stored settings) as a restart of the app would.
 */
internal class RestartableApp(private val compose: ComposeTestRule) {
    private var controller: ActivityController<MainActivity>? = null

    fun start(): Steps = Steps(compose).start().also { controller = it.controller }

    fun restart(): Steps {
        controller!!.pause().stop().destroy()
        return start().run("wait:1")
    }
}

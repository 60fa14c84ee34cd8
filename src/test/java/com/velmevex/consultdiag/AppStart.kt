package com.velmevex.consultdiag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: the phone (Robolectric) launches MainActivity, then the steps run as a person would.
 *   mvn -q test -Dtest=AppStart -Dsteps='click:Демо;wait:3' [-Durl='nissanconsult://activate?key=…']
 * Prints every text and content description on screen, one per line, each beginning with "| ".
 */
@RunWith(StartRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val steps = Steps(compose).start(System.getProperty("url")?.takeIf { it.isNotBlank() })
        steps.run(System.getProperty("steps").orEmpty())
        steps.texts().forEach { println("| $it") }
    }
}

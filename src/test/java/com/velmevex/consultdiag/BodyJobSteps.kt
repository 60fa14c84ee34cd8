package com.velmevex.consultdiag

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertTrue

/** Presses the [index]-th clickable node showing [text] ("=" first: exact) through its click action, so a snackbar over it does not matter. */
fun ComposeTestRule.press(text: String, index: Int = 0) {
    val node = onAllNodes(hasText(text.removePrefix("="), substring = !text.startsWith("=")) and hasClickAction())[index]
    runCatching { node.performScrollTo() }
    node.performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Waits up to [seconds] for the screen to satisfy [done]; returns the screen text. */
fun Steps.until(seconds: Int, done: (String) -> Boolean): String {
    repeat(seconds * 2) { if (done(screenText())) return screenText(); wait(0.5) }
    return screenText().also { assertTrue("not reached:\n$it", done(it)) }
}

fun Steps.until(text: String, seconds: Int = 6) = until(seconds) { it.contains(text) }

/** The text [skip] places after [label] (the value beside a label). */
fun Steps.after(label: String, skip: Int = 1) = texts().let { it[it.indexOf(label) + skip] }

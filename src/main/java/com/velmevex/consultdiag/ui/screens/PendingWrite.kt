/*
 * A closed set of write kinds: Timing and Idle each carry an integer delta, while IdleLearning
 * carries no data.
 */
package com.velmevex.consultdiag.ui.screens

internal sealed interface PendingWrite {
    data class Timing(val delta: Int) : PendingWrite
    data class Idle(val delta: Int) : PendingWrite
    object IdleLearning : PendingWrite
}

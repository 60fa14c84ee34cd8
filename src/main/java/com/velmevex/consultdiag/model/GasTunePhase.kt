/*
 * Names the four tuner phases: idle, petrol baseline, gas measurement, done.
 */
package com.velmevex.consultdiag.model

enum class GasTunePhase { IDLE, PETROL_BASELINE, GAS_MEASURE, DONE }

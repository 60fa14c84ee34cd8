/*
 * String keys naming each screen or section, plus a list gathering them all. The keys are
 * compile-time constant strings, so they can be used in when branches and annotations.
 */
package com.velmevex.consultdiag.model

object Routes {
    const val HOME = "home"
    const val DASHBOARD = "dashboard"
    const val SENSORS = "sensors"
    const val DATALOG = "datalog"
    const val LOG_REPLAY = "log_replay"
    const val CHARTS = "charts"
    const val LEVELIZER = "levelizer"
    const val ACCELERATION = "acceleration"
    const val DTC = "dtc"
    const val FREEZE = "freeze"
    const val ECUID = "ecuid"
    const val ABS = "abs"
    const val SRS = "srs"
    const val BCM = "bcm"
    const val CVT = "cvt"
    const val CVT_MONTHLY = "cvt_monthly"
    const val ACTIVATION = "activation"
    const val MISFIRES = "misfires"
    const val HEALTH = "health"
    const val TERMINAL = "terminal"
    const val SETTINGS = "settings"
    const val HELP = "help"
    const val ABOUT = "about"
    const val STANDARDS = "standards"
    const val LPG = "lpg"
    const val GAS_ADAPTER = "gas_adapter"
    const val PETROL = "petrol"

    const val SYMPTOMS = "symptoms"

    /**
     * This list is kept by hand, not derived from the constants above. It holds all 28 constants,
     * each once, in an order unlike their declaration order, so a new key must also be added here.
     */
    val all = listOf(
        ABOUT, ABS, ACCELERATION, CHARTS,
        ACTIVATION, BCM, CVT, CVT_MONTHLY, DASHBOARD, DATALOG, DTC, ECUID, FREEZE, GAS_ADAPTER,
        HEALTH, HELP, HOME, LEVELIZER, LOG_REPLAY, LPG, MISFIRES, PETROL, SENSORS, SETTINGS,
        SRS, STANDARDS, SYMPTOMS, TERMINAL
    )
}

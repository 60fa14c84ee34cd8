package com.velmevex.consultdiag.analysis

/** Direction to compare a live value against the configured threshold. */
enum class AlertComparator { ABOVE, BELOW }

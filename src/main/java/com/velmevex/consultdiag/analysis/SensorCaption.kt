package com.velmevex.consultdiag.analysis

/**
 * Подпись сенсора для реплея: человеко-читаемое имя и единицы измерения.
 */
internal data class SensorCaption(val nameRu: String, val unit: String)

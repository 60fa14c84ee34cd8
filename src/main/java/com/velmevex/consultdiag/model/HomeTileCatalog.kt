/*
 * Holds the fixed set of home-screen tiles, each with a route key, a Russian label and an English
 * label, and turns a saved list of enabled routes into the tiles to show. The order of all is the
 * default order. effective follows the order of the enabled routes instead and drops routes the
 * catalog lacks. It falls back to the full catalog so the grid is never empty.
 */
package com.velmevex.consultdiag.model

/**
 * Полный каталог плиток главного экрана. Порядок тут — порядок по умолчанию.
 */
object HomeTileCatalog {
    /**
     * Routes are the lookup keys for effective and are all distinct here; if one repeated,
     * firstOrNull would only ever return the first.
     */
    val all: List<HomeTileSpec> = listOf(
        HomeTileSpec("cvt", "Вариатор CVT", "CVT Monitor"),
        HomeTileSpec("cvt_monthly", "Статистика CVT (мес.)", "CVT Monthly Stats"),
        HomeTileSpec("misfires", "Пропуски зажигания", "Misfires"),
        HomeTileSpec("petrol", "Диагностика ДВС (Бензин)", "Engine / Idle & Timing"),
        HomeTileSpec("standards", "Эталоны и Мой эталон", "Reference Norms"),
        HomeTileSpec("health", "Экспресс-проверка авто", "Express Health Check"),
        HomeTileSpec("levelizer", "Корректор фар и CAN-сканер", "Headlight / CAN Bus"),
        HomeTileSpec("bcm", "Блок комфорта", "BCM Comfort"),
        HomeTileSpec("abs", "Контроль ABS", "ABS / VDC"),
        HomeTileSpec("srs", "Подушки SRS", "Airbag SRS"),
        HomeTileSpec("lpg", "ГБО / GasPro", "LPG / GasPro"),
        HomeTileSpec("gas_adapter", "Газовый адаптер (STAG)", "Gas Adapter (STAG)"),
        HomeTileSpec("dtc", "Ошибки (DTC)", "DTC Faults"),
        HomeTileSpec("dashboard", "Панель приборов", "Dashboard"),
        HomeTileSpec("charts", "Показатели (графики)", "Charts"),
        HomeTileSpec("sensors", "Все датчики", "All Sensors"),
        HomeTileSpec("freeze", "Стоп-кадр", "Freeze Frame"),
        HomeTileSpec("ecuid", "Идентификаторы ЭБУ", "ECU IDs"),
        HomeTileSpec("settings", "Настройки", "Settings"),
        HomeTileSpec("datalog", "Запись данных CSV", "CSV Data Log"),
        HomeTileSpec("acceleration", "Замер разгона", "0-100 Timer"),
        HomeTileSpec("terminal", "Терминал ELM", "ELM Terminal"),
        HomeTileSpec("symptoms", "Что проверить (симптомы)", "Symptom Check"),
        HomeTileSpec("log_replay", "Повтор записи", "Log Replay"),
        HomeTileSpec("help", "Помощь / Инструкции", "Help & Guides"),
        HomeTileSpec("about", "О программе", "About"),
    )

    /**
     * Плитки в порядке [enabled]; неизвестные маршруты пропускаются.
     * Если [enabled] пуст или ничего не совпало — показываем все, чтобы не остаться с пустой сеткой.
     */
    fun effective(enabled: List<String>): List<HomeTileSpec> {
        // An empty selection returns the whole catalog before any lookup.
        if (enabled.isEmpty()) return all
        // Each route is found by a linear search and a repeated route yields its tile twice, e.g.
        // ["dtc","bogus","cvt"] gives the DTC Faults tile, then the CVT Monitor tile.
        val list = enabled.mapNotNull { route -> all.firstOrNull { it.route == route } }
        // If no route matched, e.g. ["bogus"], all 26 tiles are returned.
        return if (list.isEmpty()) all else list
    }
}

/*
 * Turns live diagnostic data into two self-contained Russian-language HTML reports: one for
 * gas-equipment tuning and one full vehicle snapshot. Both builders run every free-text value
 * through htmlEncode before placing it in markup. Numbers are formatted with Locale.US so decimals
 * always use a dot, and the timestamp uses the device locale. Each builder first assembles table
 * rows as strings, then interpolates them into one raw-string template, and keeps no state between
 * calls.
 */
package com.velmevex.consultdiag.data

import com.velmevex.consultdiag.analysis.GasMath
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.GasTuneState
import com.velmevex.consultdiag.model.SensorItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiagnosticReportBuilder {

    /**
     * Escapes character by character, so an ampersand is never escaped twice; for example a<b&c
     * becomes a&lt;b&amp;c. The buffer is pre-sized to the input length, and an empty input gives
     * an empty string.
     */
    fun htmlEncode(raw: String): String = buildString(raw.length) {
        for (c in raw) {
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }

    /**
     * The caller supplies the prices, which are printed unformatted beside the per-kilometre costs
     * that runtime already holds; this method computes nothing from them.
     */
    fun buildGasReportHtml(
        runtime: GasRuntime,
        tune: GasTuneState,
        priceGas: Double,
        pricePetrol: Double,
    ): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // must not be shared.
        val df = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        // One row per tune cell, with signed one-decimal deltas, so -2.34 prints as -2.3 and 0.0
        // as +0.0. The last column shows petrol samples, then gas samples.
        val cellsHtml =
            tune.cells.joinToString("\n") { c ->
                "<tr><td>${htmlEncode(GasMath.rpmBandLabel(c.rpmBand))}</td>" +
                    "<td>${htmlEncode(GasMath.loadBandLabel(c.loadBand))}</td>" +
                    "<td>${"%+.1f".format(Locale.US, c.petrolLtft)}</td>" +
                    "<td>${"%+.1f".format(Locale.US, c.gasLtft)}</td>" +
                    "<td>${"%+.1f".format(Locale.US, c.delta)}</td>" +
                    "<td>${c.petrolSamples}/${c.gasSamples}</td></tr>"
            }
        // When there are no cells the whole table, header included, is left out rather than shown
        // empty.
        val cellsTable =
            if (tune.cells.isEmpty()) {
                ""
            } else {
                "<table><tr><th>Обороты</th><th>Нагрузка</th><th>LTFT бензин, %</th>" +
                    "<th>LTFT газ, %</th><th>Δ, %</th><th>Отсчёты (бенз/газ)</th></tr>" +
                    cellsHtml +
                    "</table>"
            }
        // Maps the numeric severity to a CSS colour class defined in the style block; any value
        // other than 0 or 1, including negatives, falls to bad, so 2 shows red.
        val severityClass =
            when (tune.severity) {
                0 -> "ok"
                1 -> "warn"
                else -> "bad"
            }

        // trimIndent runs after interpolation. When cellsHtml holds two or more rows, its later
        // lines start at column zero, so the common indent is zero and the template keeps its
        // leading spaces, which HTML ignores.
        return """
            <!doctype html><html lang="ru"><head><meta charset="utf-8">
            <title>Отчёт ГБО</title>
            <style>
              body{font-family:sans-serif;margin:24px;color:#12222e}
              h1{font-size:20px} h2{font-size:16px;margin-top:24px}
              table{border-collapse:collapse;width:100%} td,th{border:1px solid #cbd8e4;padding:4px 6px;font-size:13px}
              th{background:#eef4fa;text-align:left} .ok{color:#1f9a3c} .warn{color:#c98a00} .bad{color:#c0392b}
            </style></head><body>
            <h1>Отчёт по настройке ГБО — Nissan Consult Diag</h1>
            <p>Сформирован: ${df.format(Date())}</p>
            <h2>Текущее состояние</h2>
            <p>Топливо: <b>${htmlEncode(runtime.mode.labelRu)}</b>${if (runtime.autoDetected) " (авто)" else " (вручную)"}<br>
            Расход газа: <b>${"%.1f".format(Locale.US, runtime.avgGasLPer100)}</b> л/100 км,
            бензина: ${"%.1f".format(Locale.US, runtime.avgPetrolLPer100)} л/100 км<br>
            Пробег на газу: ${"%.1f".format(Locale.US, runtime.gasKm)} км,
            израсходовано газа: ${"%.1f".format(Locale.US, runtime.gasUsedL)} л<br>
            Стоимость: газ ${"%.2f".format(Locale.US, runtime.costGasPerKm)} ₽/км,
            бензин ${"%.2f".format(Locale.US, runtime.costPetrolPerKm)} ₽/км
            (цены: $priceGas / $pricePetrol ₽/л)<br>
            Экономия: ${"%.0f".format(Locale.US, runtime.economyPer100Km)} ₽ на 100 км</p>
            <h2>Пропуски по цилиндрам (накоплено по топливам)</h2>
            <p>Бензин: ${runtime.petrolMisfires.joinToString(" ")}<br>
            Газ: ${runtime.gasMisfires.joinToString(" ")}<br>
            Разница: ${runtime.misfireDelta.joinToString(" ") { "%+d".format(it) }}</p>
            <h2>Мастер настройки</h2>
            <p class="$severityClass">${htmlEncode(tune.verdict)}</p>
            <p>Отсчётов: бензин ${tune.petrolSamples}, газ ${tune.gasSamples}; ячеек: ${tune.cells.size}</p>
            $cellsTable
            <h2>Обслуживание</h2>
            <p>С замены фильтра: ${"%.0f".format(Locale.US, runtime.maintenance.kmSinceFilter)} км
            из ${"%.0f".format(Locale.US, runtime.maintenance.filterIntervalKm)} км;
            всего на газу: ${"%.0f".format(Locale.US, runtime.maintenance.kmOnGasTotal)} км</p>
            <p style="color:#667;font-size:12px">Расчёт газа основан на MAF и λ (стехиометрия 15,6:1, плотность 0,54 кг/л).
            Значения — оценочные, для точной настройки сверяйтесь с показаниями газового контроллера.</p>
            </body></html>
        """.trimIndent()
    }

    /**
     * Builds a wider snapshot covering connection, CVT, gas and DTC data, and the current sensor
     * list, in one page.
     */
    fun buildSnapshotHtml(
        profileName: String,
        vin: String,
        elmVersion: String,
        protocol: String,
        voltage: Double,
        sensors: List<SensorItem>,
        cvt: CvtData,
        dtcs: List<DtcCode>,
        gas: GasRuntime,
    ): String {
        // Created per call for the same thread-safety reason as in the gas report.
        val df = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        // Sensors are listed in the order given, with name, formatted value and PID command all
        // escaped.
        val sensorsHtml =
            sensors.joinToString("\n") {
                "<tr><td>${htmlEncode(it.name)}</td><td>${htmlEncode(it.formattedValue)}</td><td>${htmlEncode(it.pidCommand)}</td></tr>"
            }
        // An empty list becomes a single row spanning all four columns, so the table still renders
        // with its header.
        val dtcsHtml =
            if (dtcs.isEmpty()) {
                "<tr><td colspan=\"4\">Ошибок не обнаружено (или сканирование не выполнялось)</td></tr>"
            } else {
                dtcs.joinToString("\n") { d ->
                    "<tr><td>${htmlEncode(d.code)}</td><td>${htmlEncode(d.module.titleRu)}</td>" +
                        "<td>${htmlEncode(d.status)}</td><td>${htmlEncode(d.descriptionRu)}</td></tr>"
                }
            }
        // The CVT record's own fluid temperature wins. Otherwise the value of the sensor with id
        // cvt_temp is used, and if both are missing the page prints a dash.
        val cvtTemp = cvt.fluidTempC ?: sensors.firstOrNull { it.id == "cvt_temp" }?.value
        // A supplied voltage is trusted only above 1.0. Otherwise the elm_voltage sensor value is
        // used, and 0.0 if that is absent too. For example, voltage 0.0 with a sensor reading of
        // 12.4 prints 12.4, and with no sensor it prints 0.0.
        val supplyVoltage = if (voltage > 1.0) voltage else sensors.firstOrNull { it.id == "elm_voltage" }?.value ?: 0.0

        // Same trimIndent behaviour as the gas report: two or more DTC or sensor rows leave the
        // template's indentation in place.
        return """
            <!doctype html><html lang="ru"><head><meta charset="utf-8"><title>Отчёт диагностики</title>
            <style>
              body{font-family:sans-serif;margin:24px;color:#12222e}
              h1{font-size:20px} h2{font-size:16px;margin-top:22px}
              table{border-collapse:collapse;width:100%} td,th{border:1px solid #cbd8e4;padding:4px 6px;font-size:13px}
              th{background:#eef4fa;text-align:left} .muted{color:#667}
            </style></head><body>
            <h1>Отчёт диагностики — Nissan Consult Diag</h1>
            <p class="muted">Сформирован: ${df.format(Date())}</p>
            <h2>Автомобиль и подключение</h2>
            <p>Профиль: <b>${htmlEncode(profileName)}</b><br>
            VIN: <b>${htmlEncode(vin)}</b><br>
            ELM327: ${htmlEncode(elmVersion)}, протокол: ${htmlEncode(protocol)}<br>
            Напряжение бортсети: ${"%.1f".format(Locale.US, supplyVoltage)} В</p>
            <h2>Вариатор CVT</h2>
            <p>Температура масла: ${if (cvtTemp != null) "%.0f °C".format(Locale.US, cvtTemp) else "—"}<br>
            Давление PRI / SEC: ${"%.2f / %.2f МПа".format(Locale.US, cvt.primaryPressureMpa, cvt.secondaryPressureMpa)}<br>
            Шаговый двигатель: ${cvt.stepperMotorStep}, передаточное: ${"%.2f".format(Locale.US, cvt.gearRatio)}<br>
            Счётчик старения: ${cvt.deteriorationCounter}<br>
            Ошибки TCM: ${cvt.dtcCount}, ECM: ${cvt.ecmDtcCount}</p>
            <h2>ГБО</h2>
            <p>Топливо: ${htmlEncode(gas.mode.labelRu)}${if (gas.autoDetected) " (авто)" else " (вручную)"}<br>
            Расход газа: ${"%.1f".format(Locale.US, gas.avgGasLPer100)} л/100 км, бензина: ${"%.1f".format(Locale.US, gas.avgPetrolLPer100)} л/100 км<br>
            Пробег: газ ${"%.1f".format(Locale.US, gas.gasKm)} км, бензин ${"%.1f".format(Locale.US, gas.petrolKm)} км<br>
            Экономия: ${"%.0f".format(Locale.US, gas.economyPer100Km)} ₽ на 100 км</p>
            <h2>Ошибки (последнее сканирование)</h2>
            <table><tr><th>Код</th><th>Блок</th><th>Статус</th><th>Описание</th></tr>$dtcsHtml</table>
            <h2>Датчики (снимок)</h2>
            <table><tr><th>Параметр</th><th>Значение</th><th>Команда</th></tr>$sensorsHtml</table>
            <p class="muted">Значения — снимок на момент формирования отчёта. Расчётные величины CVT отмечены в приложении.</p>
            </body></html>
        """.trimIndent()
    }
}

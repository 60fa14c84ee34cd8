package com.velmevex.consultdiag.protocol

import android.content.Context
import android.speech.tts.TextToSpeech
import com.velmevex.consultdiag.model.CvtData
import java.util.Locale

/**
 * Голосовые предупреждения через TTS: температура вариатора и двигателя,
 * ошибки DTC, состояние GAS-mode и напряжение бортовой сети.
 */
class VoiceNotifier(context: Context) {

    private var tts: TextToSpeech? = null
    /**
     * This flag is written from the TTS init callback and read in speak() and shutdown().
     */
    @Volatile private var ready = false

    // Флаги «уже сказали» — сбрасываются в resetSession()
    private var announced50 = false
    private var announced20 = false
    private var announcedWarn = false      // порог warnC
    private var announcedDanger = false    // порог dangerC
    private var announcedCvtDtc = false
    private var announcedEcmDtc = false
    // Голосовые уведомления GAS-mode
    private var announcedGasLean = false
    private var announcedGasMisfire = false
    // ECT (temp2): голосовые уведомления охлаждающей жидкости
    private var announcedEctWarn = false
    private var announcedEctDanger = false
    // Голосовое уведомление низкого напряжения бортовой сети
    private var announcedBatteryLow = false

    init {
        // If construction throws, tts stays null and every speak() does nothing.
        runCatching {
            tts = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // If setting the locale fails, the engine is still marked ready and speaks
                    // with its default language.
                    runCatching { tts?.language = Locale("ru", "RU") }
                    ready = true
                }
            }
        }
    }

    /**
     * Сброс флагов уведомлений (кроме флага низкого напряжения).
     */
    fun resetSession() {
        announced50 = false
        announced20 = false
        announcedWarn = false
        announcedDanger = false
        announcedCvtDtc = false
        announcedEcmDtc = false
        announcedGasLean = false
        announcedGasMisfire = false
        announcedEctWarn = false
        announcedEctDanger = false
        // battery_low НЕ сбрасываем в resetSession — он снимается по hysteresis
        // (>=13.5V или engineRunning false).
    }

    /**
     * Обработка обновления данных вариатора.
     * @param data последние данные вариатора
     * @param warnC температурный порог предупреждения (°C), по умолчанию 90
     * @param dangerC температурный порог критического состояния (°C), по умолчанию 110
     * @param ectWarnC температура охлаждающей жидкости (°C) — порог предупреждения, по умолчанию 105
     * @param ectDangerC температура охлаждающей жидкости (°C) — критический порог, по умолчанию 118
     */
    fun onCvtUpdate(
        data: CvtData,
        enabled: Boolean,
        warnC: Int = 90,
        dangerC: Int = 110,
        ectWarnC: Int = 105,
        ectDangerC: Int = 118
    ) {
        if (!enabled) return

        val temp = data.fluidTempC
        if (temp != null) {
            when {
                // The branches run from the highest threshold down, and each one also sets every
                // lower flag. A jump from cold straight past dangerC speaks only the critical
                // phrase. CVT temperature flags have no hysteresis and are cleared only by
                // resetSession().
                temp >= dangerC && !announcedDanger -> {
                    // Критическое состояние — сразу говорим, не дублируем предыдущие
                    announcedDanger = true; announcedWarn = true; announced50 = true; announced20 = true
                    speak("Внимание! Критическая температура вариатора. Остановитесь и дайте остыть")
                }
                temp >= warnC && !announcedWarn -> {
                    announcedWarn = true; announced50 = true; announced20 = true
                    // Only the CVT warning uses the genitive form. The ECT warning speaks ectWarnC
                    // as plain digits.
                    speak("Внимание! Температура вариатора достигла ${toRuSpoken(warnC)} градусов")
                }
                temp >= 50.0 && !announced50 -> {
                    announced50 = true; announced20 = true
                    speak("Вариатор прогрелся до пятидесяти градусов, рабочая температура")
                }
                temp >= 20.0 && !announced20 -> {
                    announced20 = true
                    speak("Вариатор прогрелся до двадцати градусов")
                }
            }
        }

        // DTC вариатора — сообщаем один раз, пока ошибки не устранены
        if (data.dtcCount > 0 && !announcedCvtDtc) {
            announcedCvtDtc = true
            speak("Внимание! Обнаружена ошибка вариатора")
        } else if (data.dtcCount == 0) {
            announcedCvtDtc = false  // ошибки устранены — сброс
        }

        // DTC двигателя — сообщаем один раз
        if (data.ecmDtcCount > 0 && !announcedEcmDtc) {
            announcedEcmDtc = true
            speak("Внимание! Обнаружена ошибка двигателя")
        } else if (data.ecmDtcCount == 0) {
            announcedEcmDtc = false
        }

        // ECT temp2 (°C)
        val ect = data.coolantTempC
        if (ect != null) {
            when {
                ect >= ectDangerC && !announcedEctDanger -> {
                    announcedEctDanger = true; announcedEctWarn = true
                    speak("Внимание! Критическая температура двигателя. Остановитесь и заглушите двигатель")
                }
                ect >= ectWarnC && !announcedEctWarn -> {
                    announcedEctWarn = true
                    speak("Внимание! Температура охлаждающей жидкости ${ectWarnC} градусов")
                }
                // Between ectWarnC - 10 and ectWarnC the flags keep their state. With the default
                // 105, they clear below 95°C, and the warning can then sound again at 105.
                ect < ectWarnC - 10 -> {
                    // гистерезис 10°C — сброс флагов после охлаждения
                    announcedEctWarn = false; announcedEctDanger = false
                }
            }
        }
    }

    /**
     * Голосовые уведомления о критических состояниях GAS-mode:
     *   - Бедная смесь на газу
     *   - Пропуски зажигания на газу
     */
    fun onGasUpdate(
        leanOnGas: Boolean,
        gasMisfires: Int,
        enabled: Boolean
    ) {
        if (!enabled) return

        // The flag clears as soon as leanOnGas is false, so a condition that flips back and forth
        // is spoken on each new rise.
        if (leanOnGas && !announcedGasLean) {
            announcedGasLean = true
            speak("Внимание! Бедная смесь на газу. Снизьте нагрузку и проверьте давление редуктора")
        } else if (!leanOnGas) {
            announcedGasLean = false  // сброс при устранении проблемы
        }

        if (gasMisfires > 0 && !announcedGasMisfire) {
            announcedGasMisfire = true
            speak("Внимание! Пропуски зажигания на газу")
        } else if (gasMisfires == 0) {
            announcedGasMisfire = false
        }
    }

    /**
     * Числительное в родительном падеже для фразы «достигла … градусов»;
     * для остальных значений — просто число.
     */
    private fun toRuSpoken(value: Int): String = when (value) {
        90 -> "девяноста"
        95 -> "девяноста пяти"
        100 -> "ста"
        110 -> "ста десяти"
        120 -> "ста двадцати"
        else -> value.toString()
    }

    /**
     * Низкое напряжение бортовой сети.
     *
     * Срабатывает, когда напряжение в диапазоне 1.0–13.29V И двигатель работает (engineRunning=true).
     * Гистерезис: announcedBatteryLow сбрасывается только при восстановлении ≥13.5V ИЛИ
     * engineRunning=false.
     *
     * resetSession() этот флаг НЕ сбрасывает.
     */
    fun onBatteryUpdate(voltageV: Double, engineRunning: Boolean, enabled: Boolean) {
        if (!enabled) return

        // Between 13.29 and 13.5 V the flag is left as it is, so the alarm does not repeat while
        // the voltage hovers near the limit. With the engine running, readings below 1.0 V neither
        // announce nor clear.
        if (engineRunning && voltageV in 1.0..13.29) {
            if (!announcedBatteryLow) {
                announcedBatteryLow = true
                speak("Внимание! Низкое напряжение бортовой сети, проверьте генератор")
            }
        } else if (voltageV >= 13.5 || !engineRunning) {
            // Hysteresis: announced снимается только когда напряжение реально восстановилось
            // или двигатель выключен.
            announcedBatteryLow = false
        }
    }

    /** Произвольный текст через TTS.
     *  Использует QUEUE_ADD через speak() — фраза встаёт в очередь после текущих. */
    fun announceText(text: String) = speak(text)

    private fun speak(text: String) {
        // Phrases that arrive before the init callback succeeds are dropped, not queued. The
        // caller has already set its flag, so that phrase is not retried.
        if (!ready) return
        runCatching {
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "nc_${System.currentTimeMillis()}")
        }
    }

    fun shutdown() {
        runCatching { tts?.stop(); tts?.shutdown() }
        // After shutdown the instance stays silent, because nothing sets ready again.
        tts = null
        ready = false
    }
}

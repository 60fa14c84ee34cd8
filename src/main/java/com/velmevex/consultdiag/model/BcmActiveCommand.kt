/*
 * Defines a fixed catalogue of body-control test actions. Each entry pairs Russian display text
 * with a primary hex command string, an ordered list of alternate command strings, and a flag
 * saying whether the action must be confirmed before it runs. The enum holds only data and has no
 * behaviour of its own.
 */
package com.velmevex.consultdiag.model

/**
 * Активные исполнительные тесты БИК (LID 07 — замки, LID 08 — привод багажника).
 * hexPayload — основная команда, fallbackPayloads — альтернативные варианты команды.
 */
enum class BcmActiveCommand(
    val titleRu: String,
    val subtitleRu: String,
    val hexPayload: String,
    val fallbackPayloads: List<String>,
    val requiresConfirmation: Boolean
) {
    /**
     * Every payload, primary or fallback, is an eight-character hex string. The fallbacks are a
     * List, so their order is kept as written.
     */
    LOCK_DOORS(
        titleRu = "Закрыть ЦЗ",
        subtitleRu = "Заблокировать все двери (LID 07)",
        hexPayload = "30070001",
        fallbackPayloads = listOf("30072001", "30010001"),
        requiresConfirmation = false
    ),
    UNLOCK_DOORS(
        titleRu = "Открыть ЦЗ",
        subtitleRu = "Разблокировать все двери (LID 07)",
        hexPayload = "30070002",
        fallbackPayloads = listOf("30072002", "30010002"),
        requiresConfirmation = false
    ),
    /**
     * This is the only entry with a single fallback. Every other entry lists two.
     */
    UNLOCK_DRIVER(
        titleRu = "Открыть дверь водителя",
        subtitleRu = "Селективное отпирание (LID 07)",
        hexPayload = "30070003",
        fallbackPayloads = listOf("30072003"),
        requiresConfirmation = false
    ),
    /**
     * Only this entry and HONK_HORN set requiresConfirmation to true. All the other entries run
     * without confirmation.
     */
    OPEN_TRUNK(
        titleRu = "Открыть багажник",
        subtitleRu = "Активация привода замка (LID 08)",
        hexPayload = "30080001",
        fallbackPayloads = listOf("30082001", "30030001"),
        requiresConfirmation = true
    ),
    FLASH_HAZARD(
        titleRu = "Аварийная сигнализация",
        subtitleRu = "Мигание поворотниками (тест 5с)",
        hexPayload = "300B2001",
        fallbackPayloads = listOf("300A2001", "30062001"),
        requiresConfirmation = false
    ),
    TOGGLE_LOW_BEAM(
        titleRu = "Ближний свет",
        subtitleRu = "Тест реле ближнего света (5с)",
        hexPayload = "30022001",
        fallbackPayloads = listOf("30012001", "30020001"),
        requiresConfirmation = false
    ),
    TOGGLE_INTERIOR_LIGHT(
        titleRu = "Салонный свет",
        subtitleRu = "Плафон освещения салона (5с)",
        hexPayload = "300E2001",
        fallbackPayloads = listOf("30052001", "30042001"),
        requiresConfirmation = false
    ),
    HONK_HORN(
        titleRu = "Звуковой сигнал",
        subtitleRu = "Короткий тест клаксона",
        hexPayload = "300C2001",
        fallbackPayloads = listOf("300C0001", "30090001"),
        requiresConfirmation = true
    ),
    /**
     * Payload strings are not unique across entries. 30090001 is a fallback here and also for
     * HONK_HORN, so a payload cannot be mapped back to a single command.
     */
    SWEEP_WIPERS(
        titleRu = "Взмах дворников",
        subtitleRu = "Тест стеклоочистителя",
        hexPayload = "30092001",
        fallbackPayloads = listOf("30090001", "30102001"),
        requiresConfirmation = false
    ),
    TOGGLE_REAR_DEFOGGER(
        titleRu = "Обогрев стекла",
        subtitleRu = "Тест реле заднего стекла (5с)",
        hexPayload = "300D2001",
        fallbackPayloads = listOf("300D0001", "30112001"),
        requiresConfirmation = false
    )
}

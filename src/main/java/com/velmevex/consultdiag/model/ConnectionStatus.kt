/*
 * Connection lifecycle states, each carrying a Russian label shown to the user.
 */
package com.velmevex.consultdiag.model

enum class ConnectionStatus(val displayName: String) {
    DISCONNECTED("Отключено"),
    CONNECTING("Подключение..."),
    INITIALIZING("Инициализация ELM327..."),
    CONNECTED("Подключено"),
    ERROR("Ошибка подключения")
}

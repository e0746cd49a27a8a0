package com.example.knopka.ui.state

/** Состояние соединения. */
enum class ConnectionState {
    /** Нет соединения. */
    OFF,
    /** Идёт соединение. */
    CONNECTING,
    /** Соединение установлено. */
    ON,
}

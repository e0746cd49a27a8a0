package com.example.knopka.data

import org.json.JSONObject

object VpnConfigJson {
    fun normalize(raw: String): String {
        val trimmed = raw.trim()
        require(trimmed.isNotEmpty()) { "JSON пустой" }
        return JSONObject(trimmed).toString(2)
    }

    fun normalizeOrEmpty(raw: String): String {
        val trimmed = raw.trim()
        // Blank input returns an empty string instead of failing; non-blank invalid JSON still
        // throws.
        return if (trimmed.isEmpty()) "" else normalize(trimmed)
    }

    /** Добавляет блок log (уровень debug) с путями логов ошибок и доступа; при ошибке разбора возвращает исходную строку. */
    fun withFileLogging(raw: String, errorPath: String, accessPath: String): String = runCatching {
        val root = JSONObject(raw)
        // An existing log object keeps its other keys; only these three are overwritten.
        val log = root.optJSONObject("log") ?: JSONObject()
        log.put("loglevel", "debug")
        log.put("error", errorPath)
        log.put("access", accessPath)
        root.put("log", log)
        root.toString()
    }.getOrElse { raw }
}

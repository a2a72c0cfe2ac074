/*
 * Selects which PayloadDumper listing and extraction calls a source uses.
 */
package com.norromex.payloaddumper

/**
 * Where a payload is read from: a payload.bin or an OTA zip holding it, both over HTTP.
 */
enum class SourceType {
    REMOTE_BIN,
    REMOTE_ZIP
}

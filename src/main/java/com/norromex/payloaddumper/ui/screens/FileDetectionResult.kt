/*
 * Outcome of file detection: either the detected source type or an error message.
 */
package com.norromex.payloaddumper.ui.screens

import com.norromex.payloaddumper.SourceType

sealed class FileDetectionResult {
    data class Success(val type: SourceType) : FileDetectionResult()
    data class Error(val message: String) : FileDetectionResult()
}

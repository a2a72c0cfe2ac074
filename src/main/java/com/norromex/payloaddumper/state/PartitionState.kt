package com.norromex.payloaddumper.state

/**
 * One partition of a payload's listing; hash is the hex SHA-256 of the image, null or empty when
 * the payload gives none.
 */
data class PartitionInfo(
    val name: String,
    val size: Long,
    val hash: String?
)

/**
 * Extraction progress and verificationStatus come from RemotePayloadRepository; progress,
 * statusText, isVerifying and verified from HashVerifier.
 */
data class PartitionState(
    val partition: PartitionInfo,
    val isQueued: Boolean = false,
    val isExtracting: Boolean = false,
    val extractionProgress: Float = 0f,
    val verificationStatus: String = "",
    val progress: Float = 0f,
    val statusText: String = "",
    val isVerifying: Boolean = false,
    val verified: Boolean = false
)

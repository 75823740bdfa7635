package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.FreshAbortRequest
import com.welrilio.messenger.mlslab.FreshInstallRequest

internal fun HttpMessageTransport.epochJournalRequest(request: EpochJournalRequest): String =
    exchange(request.method, request.path, request.body?.toByteArray(Charsets.UTF_8), request.responseLimit).body.toString(Charsets.UTF_8)

internal fun HttpMessageTransport.epochMediaMetadataRequest(request: EpochMediaRequest): String =
    exchange("POST", request.path, request.body.toByteArray(Charsets.UTF_8), request.responseLimit).body.toString(Charsets.UTF_8)

/** A read is checked against the photo's size, digest and expiry before the bytes are returned. */
internal fun HttpMessageTransport.epochMediaBinaryRequest(
    request: EpochMediaBinaryRequest,
    bytes: ByteArray?,
    progress: (Int) -> Unit,
): ByteArray {
    val reply = when (request.operation) {
        EpochMediaOperation.READ -> exchange("GET", request.path, null, request.size, progress = progress)
        EpochMediaOperation.RECEIVED -> exchange("POST", request.path, "{}".toByteArray(), 8192)
        else -> exchange(
            "PUT", request.path, bytes, 8192, "application/octet-stream",
            listOf(request.uploadHeaderName to request.uploadHeader), progress,
        )
    }
    if (request.operation == EpochMediaOperation.READ) {
        request.requireReadHeaders(
            HttpRetryAfterGate.singleHeader(reply.headers, "Content-Type"),
            HttpRetryAfterGate.singleHeader(reply.headers, "Content-Length")?.toLongOrNull() ?: -1L,
            HttpRetryAfterGate.singleHeader(reply.headers, "X-Shumim-Epoch-Photo-Sha256"),
            HttpRetryAfterGate.singleHeader(reply.headers, "X-Shumim-Epoch-Photo-Expires-At"),
        )
        request.requireReadBytes(reply.body)
    }
    return reply.body
}

internal fun HttpMessageTransport.freshAbortRequest(
    request: FreshAbortRequest,
    operation: HttpMessageTransport.FreshAbortOperation,
): String = request(
    "POST", "/v3/link/fresh/conversations/${request.conversationId()}/abort/${operation.name.lowercase()}", request.body(),
)

internal fun HttpMessageTransport.freshAdoptionRequest(request: FreshInstallRequest): String =
    request("POST", "/v3/link/fresh/conversations/${request.conversationId()}/adoption", request.body())

internal fun HttpMessageTransport.freshCertificateRequest(request: FreshInstallRequest): String =
    request("POST", "/v3/link/fresh/conversations/${request.conversationId()}/certificate", request.body())

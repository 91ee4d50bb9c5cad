/*
 * Central playback tuning: picks a buffer profile for live or on-demand content, maps HTTP status
 * codes and Retry-After headers into failure details, and supplies Portuguese labels and messages
 * for each StreamFault. The status mapping, the transient set and both text tables all key off the
 * same enum.
 */
package dev.garletia.firetvupdates

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object StabilityTuning {
    val LIVE = BufferProfile(4_000, 16_000, 1_000, 2_500, 12 * 1024 * 1024)
    val VOD = BufferProfile(12_000, 36_000, 1_000, 4_000, 24 * 1024 * 1024)

    fun profile(live: Boolean) = if (live) LIVE else VOD

    fun http(code: Int, retryAfter: Long? = null): FailureInfo {
        // Codes not listed, such as 400 or 418, fall into POLICY; 408 counts as a server fault
        // alongside the listed 5xx codes.
        val fault = when (code) {
            401, 403 -> StreamFault.DENIED
            404, 410 -> StreamFault.NOT_FOUND
            408, 500, 502, 503, 504 -> StreamFault.SERVER
            429 -> StreamFault.THROTTLED
            else -> StreamFault.POLICY
        }
        return FailureInfo(fault, code, retryAfter)
    }

    /**
     * Returns a delay in milliseconds or null. The length limit is checked before trimming. A
     * numeric value is seconds, so "30" gives 30000; anything else is read as an RFC 1123 date
     * measured against wallMs.
     */
    fun retryAfter(header: String?, wallMs: Long): Long? {
        if (header == null || header.length > 80) return null
        val value = header.trim()
        value.toLongOrNull()?.let { seconds ->
            // Waits longer than two minutes are treated as "do not retry"
            return if (seconds < 0) null else if (seconds > 120) Long.MAX_VALUE else seconds * 1000
        }
        // A date already in the past clamps to 0, and any parse failure yields null.
        return runCatching {
            val at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            (at - wallMs).coerceAtLeast(0L)
        }.getOrNull()
    }

    /**
     * Six faults count as transient; a fresh set is built on each call.
     */
    fun transient(f: StreamFault) = f in setOf(
        StreamFault.NETWORK, StreamFault.SERVER, StreamFault.THROTTLED,
        StreamFault.BUFFER_WAIT, StreamFault.STALLED, StreamFault.LIVE_WINDOW
    )

    /**
     * Both when expressions cover all fourteen constants without an else branch, so a new
     * StreamFault will not compile until it gets a label and a message.
     */
    fun label(f: StreamFault) = when (f) {
        StreamFault.NETWORK -> "rede"
        StreamFault.SERVER -> "origem"
        StreamFault.THROTTLED -> "limite"
        StreamFault.NOT_FOUND -> "indisponível"
        StreamFault.DENIED -> "permissão"
        StreamFault.TLS -> "HTTPS"
        StreamFault.POLICY -> "política"
        StreamFault.FORMAT -> "formato"
        StreamFault.DECODER -> "decodificador"
        StreamFault.BUFFER_WAIT -> "buffer"
        StreamFault.STALLED -> "sem avanço"
        StreamFault.LIVE_WINDOW -> "janela ao vivo"
        StreamFault.CANCELLED -> "cancelado"
        StreamFault.UNKNOWN -> "não identificado"
    }

    fun message(f: StreamFault) = when (f) {
        StreamFault.NETWORK -> "Falha de conexão ou tempo de resposta da rede."
        StreamFault.SERVER -> "A origem de teste respondeu com falha temporária."
        StreamFault.THROTTLED -> "A origem pediu redução das tentativas. Aguarde."
        StreamFault.NOT_FOUND -> "Conteúdo indisponível na origem autorizada."
        StreamFault.DENIED -> "A origem não autorizou a reprodução."
        StreamFault.TLS -> "A conexão HTTPS não pôde ser validada."
        StreamFault.POLICY -> "A origem ou a resposta não atende à política de segurança."
        StreamFault.FORMAT -> "Manifesto ou formato de mídia inválido ou incompatível."
        StreamFault.DECODER -> "Falha do decodificador ou formato não suportado pelo aparelho."
        StreamFault.BUFFER_WAIT -> "Buffer aguardando dados por tempo prolongado."
        StreamFault.STALLED -> "Reprodução sem avanço. Possível falha de renderização ou entrega."
        StreamFault.LIVE_WINDOW -> "A janela ao vivo mudou; recuperando a posição atual."
        StreamFault.CANCELLED -> "Reprodução interrompida pelo usuário."
        StreamFault.UNKNOWN -> "Não foi possível continuar a reprodução."
    }
}

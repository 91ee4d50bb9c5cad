/*
 * Immutable per-media playback stability counters, rendered either as a Portuguese status text for
 * display or as an ordered key-value map for export. Error counts are keyed by StreamFault
 * constant names and labelled through StabilityTuning.
 */
package dev.garletia.firetvupdates

data class StabilitySnapshot(
    val mediaId: String,
    val timeToFirstFrameMs: Long?,
    val interruptions: Int,
    val bufferMs: Long,
    val retrySchedules: Int,
    val recoveries: Int,
    val sourceSwitches: Int,
    val manualRetries: Int,
    val droppedFrames: Int,
    val qualityChanges: Int,
    val errors: Map<String, Int>,
    val recentEvents: List<String>
) {
    fun text(): String = buildString {
        append("Início: ")
        append(timeToFirstFrameMs?.let { "$it ms" } ?: "aguardando quadro")
        append(" · Interrupções: ").append(interruptions)
        // Integer division truncates, so 2500 ms prints as 2s.
        append(" · Buffer: ").append(bufferMs / 1000).append("s")
        append("\nTentativas automáticas: ").append(retrySchedules)
        append(" · Recuperações: ").append(recoveries)
        append(" · Alternativas: ").append(sourceSwitches)
        append("\nQuadros perdidos: ").append(droppedFrames)
        append(" · Mudanças de qualidade: ").append(qualityChanges)
        append("\nErros: ")
        // Each error key must be an exact StreamFault name, or valueOf throws; an empty map leaves
        // nothing after the label.
        append(errors.entries.joinToString { "${StabilityTuning.label(StreamFault.valueOf(it.key))}: ${it.value}" })
    }

    /**
     * The linked map keeps insertion order, so keys always come out in this order with
     * schemaVersion first, fixed at 1.
     */
    fun values(): Map<String, Any?> = linkedMapOf(
        "schemaVersion" to 1,
        "mediaId" to mediaId,
        "timeToFirstFrameMs" to timeToFirstFrameMs,
        "interruptions" to interruptions,
        "bufferMs" to bufferMs,
        "retrySchedules" to retrySchedules,
        "recoveries" to recoveries,
        "sourceSwitches" to sourceSwitches,
        "manualRetries" to manualRetries,
        "droppedFrames" to droppedFrames,
        "qualityChanges" to qualityChanges,
        "errors" to errors,
        "recentEvents" to recentEvents
    )
}

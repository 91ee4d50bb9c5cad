package dev.garletia.firetvupdates

import java.net.URI

/**
 * Only the authorised technical samples play, and only https resources on their own hosts load
 * (SampleDataSource checks every manifest and segment URL).
 */
object PlaybackPolicy {
    private val hosts: Set<String> = AuthorizedSamples.items.map { URI(it.url).host }.toSet()

    fun authorize(item: AuthorizedMedia): Boolean =
        item.scope == RightsScope.OFFICIAL_TECHNICAL_TEST && item in AuthorizedSamples.items && allowedResource(item.url)

    // No user info and no explicit port other than 443, so the host alone decides.
    fun allowedResource(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.host in hosts && uri.rawUserInfo == null && uri.port in setOf(-1, 443)
    }.getOrDefault(false)

    fun message(phase: PlaybackPhase): String = when (phase) {
        PlaybackPhase.LOADING -> "Carregando amostra autorizada…"
        PlaybackPhase.PLAYING -> "Reproduzindo"
        PlaybackPhase.PAUSED -> "Pausado"
        PlaybackPhase.ENDED -> "Amostra concluída"
    }

    /**
     * Pressing play after the end plays again; otherwise the press flips the current intent.
     */
    fun playAfterToggle(playWhenReady: Boolean, ended: Boolean): Boolean = ended || !playWhenReady
}

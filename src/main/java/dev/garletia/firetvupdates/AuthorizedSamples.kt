/*
 * Fixed catalogue of authorized test streams, with lookup by id.
 */
package dev.garletia.firetvupdates

object AuthorizedSamples {
    /**
     * Rights source shared by samples that take their rights from this list.
     */
    const val SOURCE = "https://github.com/androidx/media/blob/1.8.1/demos/main/src/main/assets/media.exolist.json"
    /**
     * The first item is HLS and cites SOURCE; the second is DASH and cites its film's own page.
     */
    val items = listOf(
        AuthorizedMedia("test.hls", "Padrão técnico Apple · HLS",
            "Amostra oficial de teste do player. Não é um canal comercial.",
            "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8",
            MediaProtocol.HLS, false,
            "Apple · HTTP Live Streaming examples · uso técnico de homologação", SOURCE),
        AuthorizedMedia("test.dash", "Tears of Steel · DASH",
            "Filme de teste do Media3. Conteúdo em inglês; classificação informativa 12+.",
            "https://storage.googleapis.com/wvmedia/clear/h264/tears/tears.mpd",
            MediaProtocol.DASH, false,
            "(CC) Blender Foundation | mango.blender.org · CC BY 3.0 · preservar créditos do filme",
            "https://mango.blender.org/about/")
    )
    /**
     * Returns the first item whose id matches, or null, including for a null id.
     */
    fun find(id: String?): AuthorizedMedia? = items.firstOrNull { it.id == id }
}

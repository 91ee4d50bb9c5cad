/*
 * Serves a fixed in-memory list of demo entries and answers queries about them by kind and
 * category. The content function filters that list. The categories function builds its choices
 * from what content returns for a kind, so the two always agree on which category names exist. The
 * activation code is embedded in the QR payload, so changing the code changes the payload as well.
 */
package dev.garletia.sandbox.tv

object TvDemoCatalog {
    const val ACTIVATION_CODE = "DEMO-TV-090"
    /**
     * Built by string template from ACTIVATION_CODE; both are const, so both values are fixed at
     * compile time.
     */
    const val QR_PAYLOAD = "GUINHO PLAY TV - DEMONSTRACAO - NAO ATIVA SERVICOS - $ACTIVATION_CODE"

    /**
     * The order here sets the order of filtered results and of category names, since filter and
     * distinct keep first appearance. Ids are not checked for uniqueness.
     */
    val items = listOf(
        DemoContent("filme-orbita", "Além da Órbita", DemoKind.FILM, "Ficção científica", "hero", "Uma expedição imaginária descobre novas possibilidades entre as estrelas. Arte e sinopse fictícias para demonstração."),
        DemoContent("filme-estacao", "A Última Estação", DemoKind.FILM, "Mistério", "estacao", "Uma estação silenciosa guarda histórias que só a noite conhece. Conteúdo fictício, sem reprodução."),
        DemoContent("filme-horizonte", "Horizonte Azul", DemoKind.FILM, "Aventura", "horizonte", "Um horizonte imaginário convida a uma jornada por ilhas nunca vistas. Conteúdo de demonstração."),
        DemoContent("filme-luzes", "Luzes do Amanhã", DemoKind.FILM, "Família", "jardim", "Um pequeno jardim abre caminho para grandes descobertas. Catálogo fictício para testar a interface."),
        DemoContent("serie-jardim", "Jardim de Estrelas", DemoKind.SERIES, "Família", "jardim", "Uma série inventada sobre a curiosidade e o céu noturno. Nenhum episódio está disponível para reprodução."),
        DemoContent("serie-passagem", "Passagem Noturna", DemoKind.SERIES, "Mistério", "estacao", "Histórias imaginárias se encontram ao final de cada viagem. Série demonstrativa, sem vídeo."),
        DemoContent("serie-mares", "Marés do Amanhã", DemoKind.SERIES, "Aventura", "horizonte", "Novos caminhos surgem em um litoral fictício. Uma demonstração de organização de séries."),
        DemoContent("canal-noticias", "GP Notícias", DemoKind.CHANNEL, "Informação", "hero", "Canal fictício para demonstrar a grade. Não há transmissão ou programação real."),
        DemoContent("canal-esportes", "GP Esportes", DemoKind.CHANNEL, "Esportes", "horizonte", "Canal demonstrativo sem partidas, direitos esportivos ou transmissão."),
        DemoContent("canal-cultura", "GP Cultura", DemoKind.CHANNEL, "Cultura", "estacao", "Canal fictício de cultura. Não reproduz conteúdo audiovisual."),
        DemoContent("canal-natureza", "GP Natureza", DemoKind.CHANNEL, "Natureza", "horizonte", "Canal fictício para explorar a interface. Sem sinal de vídeo."),
        DemoContent("canal-familia", "GP Família", DemoKind.CHANNEL, "Família", "jardim", "Canal de demonstração para toda a família. Sem transmissão.")
    )

    // "Todos" matches every category of the given kind
    fun content(kind: DemoKind, category: String = "Todos") =
        items.filter { it.kind == kind && (category == "Todos" || it.category == category) }

    fun categories(kind: DemoKind) = listOf("Todos") + content(kind).map { it.category }.distinct()
}

/*
 * Builds an origin plan for authorized media. The plan lists the item's own URL first, then up to
 * two reviewed alternatives, with duplicates removed.
 */
package dev.garletia.firetvupdates

class ReviewedOriginRegistry(
    private val entries: Map<String, List<AlternativeOrigin>>,
    private val evidence: Set<String>,
) {
    fun plan(item: AuthorizedMedia): OriginPlan {
        require(PlaybackPolicy.authorize(item))
        val alternatives = entries[item.id].orEmpty()
        require(alternatives.size <= 2)
        // Every alternative must belong to this item, cite a known evidence reference and pass the
        // resource policy. Otherwise require throws IllegalArgumentException.
        require(
            alternatives.all { origin ->
                origin.workId == item.id &&
                    origin.evidenceRef in evidence &&
                    PlaybackPolicy.allowedResource(origin.url)
            },
        )
        return OriginPlan((listOf(item.url) + alternatives.map { it.url }).distinct())
    }

    companion object {
        /**
         * Registry without any reviewed alternative origins.
         */
        val CURRENT: ReviewedOriginRegistry = ReviewedOriginRegistry(
            entries = emptyMap(),
            evidence = emptySet(),
        )
    }
}

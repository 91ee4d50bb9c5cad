/*
 * Builds up, down, left and right focus links for ids laid out in rows, and picks a grid column
 * count from a width in dp. Empty rows are dropped. At any edge, a link points back to the item
 * itself.
 */
package dev.garletia.firetvupdates

object TvFocusGraph {
    fun build(rows: List<List<Int>>): Map<Int, FocusLinks> {
        val clean = rows.filter { it.isNotEmpty() }
        val ids = clean.flatten()
        // Throws IllegalArgumentException if any id is zero or negative or appears twice.
        require(ids.all { it > 0 } && ids.distinct().size == ids.size)
        val values = LinkedHashMap<Int, FocusLinks>()
        clean.forEachIndexed { rowIndex, row ->
            row.forEachIndexed { column, id ->
                val up = if (rowIndex == 0) id else clean[rowIndex - 1][column.coerceAtMost(clean[rowIndex - 1].lastIndex)]
                // A shorter neighbour row clamps the column to its last item. With rows
                // [[1,2,3],[4]], item 3 goes down to 4 and item 4 goes up to 1.
                val down = if (rowIndex == clean.lastIndex) id else clean[rowIndex + 1][column.coerceAtMost(clean[rowIndex + 1].lastIndex)]
                values[id] = FocusLinks(
                    left = row.getOrElse(column - 1) { id },
                    right = row.getOrElse(column + 1) { id },
                    up = up,
                    down = down
                )
            }
        }
        return values
    }

    fun columns(widthDp: Int): Int = when {
        widthDp >= 1_000 -> 7
        widthDp >= 800 -> 6
        else -> 4
    }
}

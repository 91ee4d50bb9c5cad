/*
 * Orders ResolveInfo entries from highest to lowest priority by swapping the comparison arguments.
 */
package dev.garletia.firetvupdates

import android.content.pm.ResolveInfo

class PriorityDescending : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo) = compareValues(b.priority, a.priority)
}

/*
 * Wraps a ResolveInfo comparator and breaks its ties by activityInfo.packageName in ascending
 * order.
 */
package dev.garletia.firetvupdates

import android.content.pm.ResolveInfo

class ThenByPackageName(
    private val previous: Comparator<ResolveInfo>
) : Comparator<ResolveInfo> {
    /**
     * takeIf turns a zero result into null, which triggers the package-name fallback.
     */
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.activityInfo.packageName, b.activityInfo.packageName)
}

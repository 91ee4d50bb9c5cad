/*
 * Robolectric tests for UpdateApkProvider and UpdateShareGate, which share only the one verified
 * path under this app's ".updates" authority, and a check of the order used when choosing an
 * installer. The provider is set up under that authority, and the gate is called with each
 * argument spelled out.
 */
package dev.garletia.firetvupdates

import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class UpdateApkProviderTest {
    /**
     * Must match the authority the provider is registered under, or setupContentProvider binds it
     * elsewhere.
     */
    private val authority = "${BuildConfig.APPLICATION_ID}.updates"

    @Test
    fun providerSharesOnlyTheVerifiedPathAndNothingWhileTheSignerIsRefused() {
        val provider = Robolectric.setupContentProvider(UpdateApkProvider::class.java, authority)
        val apk = Uri.parse("content://$authority/verified/update.apk")
        assertEquals("application/vnd.android.package-archive", provider.getType(apk))
        // A different file name, any query string or another authority each throw
        // FileNotFoundException.
        listOf("content://$authority/verified/other.apk", "content://$authority/verified/update.apk?x", "content://other.updates/verified/update.apk")
            .forEach { assertThrows(it, FileNotFoundException::class.java) { provider.getType(Uri.parse(it)) } }
        // Write mode is refused even on the exact path.
        assertThrows(FileNotFoundException::class.java) { provider.openFile(apk, "w") }
        // This build's signer is not the pinned one, so there is never a verified file to share.
        assertThrows(FileNotFoundException::class.java) { provider.openFile(apk, "r") }
        // The two calls differ only in the sixth argument, and only the call with null there is
        // allowed.
        assertFalse(UpdateShareGate.allowed(authority, "content", authority, "/verified/update.apk", null, "", "r"))
        assertTrue(UpdateShareGate.allowed(authority, "content", authority, "/verified/update.apk", null, null, "r"))
    }

    @Test
    fun installersAreTriedByPriorityThenPackageName() {
        fun installer(name: String, rank: Int) = ResolveInfo().apply { priority = rank; activityInfo = ActivityInfo().apply { packageName = name } }
        // Higher priority comes first, then ascending package name, so "z" (priority 5) leads "a"
        // and "b".
        val sorted = listOf(installer("b", 0), installer("z", 5), installer("a", 0)).sortedWith(ThenByPackageName(PriorityDescending()))
        assertEquals(listOf("z", "a", "b"), sorted.map { it.activityInfo.packageName })
    }
}

/*
 * An IOException carrying a FailureInfo; a kind named X gives the message "MEDIA_X".
 */
package dev.garletia.firetvupdates

import java.io.IOException

internal class MediaTransportFailure(val info: FailureInfo) : IOException(
    "MEDIA_${info.kind.name}"
)

package com.welrilio.messenger.media

import java.io.File

/**
 * False means part of the tree may still remain on disk.
 */
private suspend fun File.deleteSource(): Boolean {
    return deleteRecursively()
}

package com.welrilio.messenger.updates

import java.io.File

// Keeps the files of keepHash and the newest other APK from the last day; deletes the rest.
fun pruneUpdateCache(
    directory: File,
    keepHash: String,
    now: Long = System.currentTimeMillis()
) {
    val cacheEntries = directory.listFiles().orEmpty().filter { file ->
        file.isFile && file.name.matches(Regex("[0-9a-f]{64}\\.(apk|part)"))
    }
    // Only finished APKs under 24 hours old count. Any .part file not named after keepHash is
    // always deleted.
    val parked = cacheEntries.filter { file ->
        file.extension == "apk" &&
            file.nameWithoutExtension != keepHash &&
            now - file.lastModified() < 24 * 60 * 60 * 1000L
    }
    // At most one other APK survives: the most recently modified one.
    val rollback = parked.maxByOrNull(File::lastModified)

    // Both the .apk and the .part named after keepHash are kept, so an interrupted download can
    // resume.
    cacheEntries.filterNot { file ->
        file.nameWithoutExtension == keepHash || file == rollback
    }.forEach(File::delete)
}

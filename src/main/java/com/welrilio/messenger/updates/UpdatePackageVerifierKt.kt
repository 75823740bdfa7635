/*
 * Checks a downloaded APK against the installed app and the accepted manifest before installing.
 * verifyUpdatePackage reads the archive and the installed package with the same signature flags.
 * verifyUpdateMetadata then compares package name, version, minimum SDK and signer sets. It throws
 * InvalidUpdateException with a specific UpdateFailure at the first mismatch.
 */
@file:JvmName("UpdatePackageVerifierKt")

package com.welrilio.messenger.updates

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

fun updateSignatureFlags(): Int {
    var flags = PackageManager.GET_SIGNATURES
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On API 28 and above both flags are requested, and earlier releases get only
        // GET_SIGNATURES.
        flags = flags or PackageManager.GET_SIGNING_CERTIFICATES
    }
    return flags
}

fun updateSigners(info: PackageInfo): Set<String> {
    val signers =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signingInfo yields an empty set, which later fails the signer check.
            info.signingInfo?.apkContentsSigners.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            info.signatures.orEmpty()
        }
    // Signers are compared by their char strings, and the set ignores order and duplicates.
    return signers.map { it.toCharsString() }.toSet()
}

fun verifyUpdatePackage(
    manager: PackageManager,
    file: File,
    info: UpdateManifest,
    packageName: String,
) {
    val flags = updateSignatureFlags()
    val candidate =
        manager.getPackageArchiveInfo(file.path, flags)
            ?: throw InvalidUpdateException(UpdateFailure.UNREADABLE_PACKAGE)
    // This throws NameNotFoundException if packageName is not installed.
    val current = manager.getPackageInfo(packageName, flags)
    verifyUpdateMetadata(candidate, current, info, packageName)
}

// The downloaded package must be this app, the announced newer version, installable here and signed by the same keys.
fun verifyUpdateMetadata(
    candidate: PackageInfo,
    current: PackageInfo,
    info: UpdateManifest,
    packageName: String,
) {
    val candidateCode =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            candidate.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            candidate.versionCode.toLong()
        }
    val currentCode =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            current.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            current.versionCode.toLong()
        }
    if (candidate.packageName != packageName) {
        throw InvalidUpdateException(UpdateFailure.WRONG_APPLICATION)
    }
    // Example: with manifest 42 and installed 41, an APK at 42 passes, while 41 or 43 fail.
    if (candidateCode != info.versionCode || candidateCode <= currentCode) {
        throw InvalidUpdateException(UpdateFailure.WRONG_VERSION)
    }
    val application =
        candidate.applicationInfo ?: throw InvalidUpdateException(UpdateFailure.UNREADABLE_PACKAGE)
    if (Build.VERSION.SDK_INT < application.minSdkVersion) {
        throw InvalidUpdateException(UpdateFailure.ANDROID_TOO_OLD)
    }
    val trusted = updateSigners(current)
    val replacement = updateSigners(candidate)
    // An empty installed set fails even when the candidate is also empty, so two missing reads
    // never count as a match.
    if (trusted.isEmpty() || trusted != replacement) {
        throw InvalidUpdateException(UpdateFailure.WRONG_SIGNATURE)
    }
}

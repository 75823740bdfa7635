/*
 * Tests whether an opening marker exists as a regular file.
 */
package com.welrilio.messenger.ui

import java.io.File

/**
 * A directory at the marker path counts as absent.
 */
private fun markerExists(marker: File): Boolean = marker.isFile

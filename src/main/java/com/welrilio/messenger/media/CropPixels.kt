/*
 * Holds a crop rectangle as an integer origin plus width and height.
 */
package com.welrilio.messenger.media

data class CropPixels(val x: Int, val y: Int, val width: Int, val height: Int)

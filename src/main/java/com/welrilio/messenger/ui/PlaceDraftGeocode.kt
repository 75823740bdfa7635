/*
 * Resolves a free-text place request to at most five addresses through the platform Geocoder in
 * the app language's locale, returning an empty list when the lookup yields null.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.welrilio.messenger.i18n.AppLanguage

@Suppress("DEPRECATION")
internal fun geocodeAddresses(context: Context, request: String): List<Address> =
    Geocoder(context, AppLanguage.locale).getFromLocationName(request, 5) ?: emptyList()

/*
 * Covers three location pieces under Robolectric shadows: the foregroundLocations flow fed by a
 * shadowed LocationManager, the reminder path from a proximity broadcast through a notification
 * into MainActivity, and MapProjection's conversions. The tests idle the main looper after each
 * simulated fix before checking what arrived.
 */
package com.welrilio.messenger.location

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.launchApp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The place screens' live location, and the map projection their map draws with. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(context.getSystemService(LocationManager::class.java))

    @Test
    fun fixesArriveFromEnabledProvidersUntilCollectionStops() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { manager.setProviderEnabled(it, false) }
        // With both the GPS and network providers off, the flow fails with IllegalStateException
        // on first collection.
        assertThrows(IllegalStateException::class.java) { runBlocking { foregroundLocations(context).first() } }
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val fixes = mutableListOf<Location>()
        // Unconfined dispatch starts collecting eagerly on this thread, so collection has begun by
        // the time the fix is simulated.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { foregroundLocations(context).collect { fixes += it } }
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 55.75; longitude = 37.62; time = System.currentTimeMillis() }
        manager.simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(55.75 to 37.62), fixes.map { it.latitude to it.longitude })
        job.cancel()
        // After cancel, a second fix is not collected and the list stays at one entry.
        manager.simulateLocation(Location(fix).apply { latitude = 56.0 })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, fixes.size)
    }

    @Test
    fun reminderNotificationOpensThePlaceInItsChat() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val (id, chat) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        // Enables a reminder for a place with a 100 m radius, then delivers the proximity-entering
        // broadcast by hand; exactly one notification must result, and launching its content
        // intent must open that chat with the place requested.
        PlaceReminders.enable(context, PlaceMessage(id, chat, UUID.randomUUID().toString(), 55.75, 37.62, 100, "Тут"))
        PlaceReminderReceiver().onReceive(context, Intent().putExtra("place", id).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
        val notice = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        launchApp(shadowOf(notice.contentIntent).savedIntent).use { app ->
            app.onActivity { assertEquals(chat to id, (it as MainActivity).requestedConversationId to it.chatViewModel.requestedPlace.value) }
        }
    }

    @Test
    fun mapPointsSurviveTheProjectionAndScaleFollowsLatitude() {
        val point = MapProjection.point(MapProjection.x(37.62), MapProjection.y(55.75))
        assertEquals(55.75, point.latitude, 1e-9)
        assertEquals(37.62, point.longitude, 1e-9)
        // x and y are inverted by point to within 1e-9; x wraps, so 1.25 acts as 0.25 of the
        // width, giving -180 + 0.25 × 360 = -90, and y(89.0) is 0, the top edge.
        assertEquals(-90.0, MapProjection.point(1.25, 0.5).longitude, 1e-9)
        assertEquals(0.0, MapProjection.y(89.0), 1e-9)
        // At latitude 0 this gives 156,543.03, about 40,075 km of equator spread over 256 pixels;
        // at latitude 60 it halves, since cos 60° is 0.5.
        assertEquals(156_543.03, MapProjection.metersPerPixel(0.0, 0.0, 256.0), 0.01)
        assertEquals(78_271.52, MapProjection.metersPerPixel(60.0, 0.0, 256.0), 0.01)
    }
}

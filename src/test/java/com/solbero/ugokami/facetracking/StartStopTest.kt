/*
 * Checks starting and stopping from the screen, address checks and a denied camera. Each test
 * opens its Peer and Drive through open. After the test, close shuts them in reverse order, so the
 * app goes before the peer it sends to.
 */
package com.solbero.ugokami.facetracking

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start and stop, the address, the status line and the camera permission. */
@RunWith(RobolectricTestRunner::class)
class StartStopTest {
    private val opened = ArrayList<AutoCloseable>()

    private fun <T : AutoCloseable> open(t: T): T = t.also { opened += it }

    @After
    fun close() = opened.asReversed().forEach { it.close() }

    @Test
    fun typedAddressSendsAndStopStops() {
        scene()
        val peer = open(Peer())
        val app = open(Drive())
        app.type(R.id.pc_address, PC)
        app.tap(R.id.start)
        assertEquals(app.activity.getString(R.string.stop), app.text(R.id.start))
        assertTrue(app.text(R.id.status), app.until { app.text(R.id.status).startsWith("Sending to $PC,") })
        // A /vt/frame arriving at the peer shows that frames flow.
        assertTrue(peer.next("/vt/frame", drive = app) != null)
        // A second tap on the same button stops sending.
        app.tap(R.id.start)
        assertEquals(app.activity.getString(R.string.status_stopped), app.text(R.id.status))
        assertEquals(app.activity.getString(R.string.start), app.text(R.id.start))
    }

    @Test
    fun emptyAddressSearchesTheLan() {
        scene()
        val peer = open(Peer())
        val app = open(Drive())
        app.tap(R.id.start)
        // With no address typed, the status still ends up naming the same target as a typed
        // address.
        assertTrue(app.text(R.id.status), app.until { app.text(R.id.status).startsWith("Sending to $PC,") })
        assertTrue(peer.next("/vt/frame", drive = app) != null)
    }

    @Test
    fun badAddressesAreRefused() {
        val app = open(Drive())
        // An incomplete address and a public one both show the error and leave the button on
        // Start.
        for (text in listOf("10.0.0", "8.8.8.8")) {
            app.type(R.id.pc_address, text)
            app.tap(R.id.start)
            assertEquals(View.VISIBLE, app.view(R.id.address_error).visibility)
            assertEquals(app.activity.getString(R.string.bad_address), app.text(R.id.address_error))
            assertEquals(app.activity.getString(R.string.start), app.text(R.id.start))
        }
    }

    @Test
    fun refusedCameraSaysSo() {
        val app = open(Drive(granted = false))
        app.tap(R.id.start)
        // The test answers the permission request itself with a denial.
        app.activity.onRequestPermissionsResult(
            MainActivity.CAMERA_REQUEST, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        assertEquals(app.activity.getString(R.string.camera_denied), app.text(R.id.status))
    }
}

/*
 * Presses the key screen's open button against lock objects that count opens and refusals. It
 * checks the reveal overlay, the success button, the vibration and the drawer lock mode along the
 * way. Most tests start with keyScreenBy, which powers the lock on, grants location permission,
 * signs in and waits until a key is saved. Other tests cover the failure paths: no network, an
 * unreachable key server, no lock in reach, a wrong lock, Bluetooth off and no key. They also
 * cover the callbacks that OKModuleManager and BleHandler report, recorded through dynamic
 * proxies; the proxy's handler returns null, so it suits only interfaces whose methods return
 * nothing or an object.
 */
package com.miviza.code.ui.fragments.key_active

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Vibrator
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.miviza.code.R
import com.miviza.okmobilekeysdk.helper.BleHandler
import com.miviza.okmodule.callback.OKModuleCallBack
import com.miviza.okmodule.ok_manager.OKModuleManager
import com.miviza.v2programmer.sampledata.modules.BleListener
import lock.DoorLock
import lock.OkModuleLock
import lock.OkcLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** Opening the door from the key screen, through the lock module of the hotel's vendor and a stand-in lock. */
@RunWith(RobolectricTestRunner::class)
class OpenDoorTest : KeyScreenTest() {

    /**
     * The lock is powered on before sign-in, so it is already in reach when the key screen
     * appears.
     */
    private fun keyScreenBy(lock: DoorLock, phone: String) {
        lock.powerOn(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        signIn(phone)
        keyScreenWithKey()
    }

    /** A [T] that writes each call to it (name and arguments) into [events]. */
    private inline fun <reified T> recorder(events: MutableList<String>) = Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> events += m.name + (a?.toList() ?: ""); null } as T

    /**
     * Runs one successful opening and checks it step by step. The overlay shows at once and the
     * success message after idling. The lock opens exactly once, and the phone vibrates for 300
     * ms. Two seconds later the overlay is gone and the drawer is unlocked.
     */
    private fun opensDoor(lock: DoorLock, phone: String) {
        keyScreenBy(lock, phone)
        click(R.id.imgOpenBtn)
        // The reveal overlay appears on the tap itself, before any idling.
        assertEquals(View.VISIBLE, view(R.id.reveal).visibility)
        assertTrue(idleUntil { text(R.id.txt_tap_phone) == app.getString(R.string.open_lock_msg) })
        // One tap reaches the lock exactly once.
        assertEquals(1, lock.opened)
        assertEquals(View.VISIBLE, view(R.id.btnSuccess).visibility)
        assertEquals(300L, shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        idleFor(2)
        assertEquals(View.GONE, view(R.id.reveal).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, sideMenuLockMode())
    }

    @Test
    fun okcLockOpens() {
        opensDoor(OkcLock(301, "D4:36:39:6A:02:04"), "+15551230001")
        // offline the OKC module can't scan: the attempt ends at once
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        click(R.id.imgOpenBtn)
        // The no_internet dialog is already shown right after the tap, with no idling.
        assertEquals(app.getString(R.string.no_internet), lastDialogMessage())
        // The attempt ends early without leaving the overlay up or the drawer locked.
        assertEquals(View.GONE, view(R.id.reveal).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, sideMenuLockMode())
    }

    @Test
    fun okModuleLockOpens() {
        val lock = OkModuleLock(311)
        opensDoor(lock, "+15551230002")
        // opened again, and the guest leaves the key screen at once
        click(R.id.imgOpenBtn)
        // Polled because the second opening completes asynchronously after the tap.
        assertTrue(idleUntil { lock.opened == 2 })
        // "Search hotels" covers the key screen while the opening runs. After two seconds and
        // back, the overlay must already be hidden.
        pickFromMenu(0)
        idleFor(2)
        back()
        assertEquals(View.GONE, view(R.id.reveal).visibility)
    }

    /** The key server out of reach: the attempt ends at once and lets the lock go. */
    private fun keyServerDown(lock: DoorLock, phone: String) {
        keyScreenBy(lock, phone)
        // backend.url is a JVM system property, so pointing it at a closed local port makes the
        // key-server call fail.
        System.setProperty("backend.url", "http://127.0.0.1:1/")
        click(R.id.imgOpenBtn)
        assertTrue(idleUntil { view(R.id.reveal).visibility == View.GONE })
        // Set back to the test backend so that later steps in the same test reach the server
        // again.
        System.setProperty("backend.url", backend.baseUrl())
    }

    @Test
    fun okcKeyServerDown() {
        keyServerDown(OkcLock(301, "D4:36:39:6A:02:04"), "+15551230001")
        // The failed attempt must also release the BLE connection held by BleHandler's shared
        // instance.
        assertTrue(idleUntil { BleHandler.getInstance(app).connectedPeripheral == null })
    }

    @Test
    fun okModuleKeyServerDown() {
        val lock = OkModuleLock(311)
        keyServerDown(lock, "+15551230002")
        // With the server back, a further tap opens the door, so the failed attempt did not leave
        // the lock busy.
        click(R.id.imgOpenBtn)
        assertTrue(idleUntil { lock.opened == 1 })
    }

    @Test
    fun okModuleReportsOneOutcome() {
        val lock = OkModuleLock(311)
        keyScreenBy(lock, "+15551230002")
        val events = mutableListOf<String>()
        // The recorder is registered with the shared OKModuleManager once the key screen is set
        // up, so each callback the manager reports during the opening is logged.
        OKModuleManager.getInstance(app).registerOKModuleCallback(recorder<OKModuleCallBack>(events))
        click(R.id.imgOpenBtn)
        assertTrue(idleUntil { lock.opened == 1 })
        // One more idle second lets any late or repeated callback arrive before the list is
        // checked.
        idleFor(1)
        // Exactly one call is logged: openDoorSuccess with the single argument OPEN, written as
        // the method name followed by its argument list.
        assertEquals(listOf("openDoorSuccess[OPEN]"), events)
    }

    @Test
    fun scanEndReachesLatestListener() {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        // This first scan has no listener and is left to run out during the 12 idle seconds.
        BleHandler.getInstance(app).scan("D4:36:39:6A:02:04")   // no listener yet
        idleFor(12)
        val events = mutableListOf<String>()
        // A second getInstance call with a listener replaces the first one. Only the listener
        // given last must hear the scan end; the first recorder's list is never checked.
        BleHandler.getInstance(app, recorder<BleListener>(mutableListOf()))
        BleHandler.getInstance(app, recorder<BleListener>(events)).scan("D4:36:39:6A:02:04")
        idleFor(12)
        // onScanStopped is the only call, and it comes exactly once.
        assertEquals(listOf("onScanStopped"), events)
    }

    @Test
    fun doorStaysShut() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        signIn("+15551230002")
        keyScreenWithKey()

        // no lock in reach: the attempt ends after 12 s
        click(R.id.imgOpenBtn)
        assertEquals(View.VISIBLE, view(R.id.reveal).visibility)
        // Twelve seconds with no lock in reach end the attempt and hide the overlay.
        idleFor(12)
        assertEquals(View.GONE, view(R.id.reveal).visibility)

        // room 14's lock under room 12's name: the key issued for room 12 is refused
        val wrong = OkModuleLock(312, "OKV2:%08x".format(311)).apply { powerOn(app) }
        click(R.id.imgOpenBtn)
        // The lock counts one refusal and the overlay goes away, with no opening and no success
        // button.
        assertTrue(idleUntil { wrong.refused == 1 && view(R.id.reveal).visibility == View.GONE })
        assertEquals(0, wrong.opened)
        assertEquals(View.GONE, view(R.id.btnSuccess).visibility)

        // Bluetooth off: the phone is asked to turn it on
        shadowOf(adapter).setEnabled(false)
        click(R.id.imgOpenBtn)
        // With the adapter off, the tap starts the platform's request-enable activity for a result
        // instead of an attempt.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // no key on the phone
        shadowOf(adapter).setEnabled(true)
        // Clearing device_have_key makes the tap stop at the key_not_found dialog.
        prefs().edit().putBoolean("device_have_key", false).apply()
        click(R.id.imgOpenBtn)
        assertEquals(app.getString(R.string.key_not_found), lastDialogMessage())
    }
}

/*
 * Runs RtkService under Robolectric between a shadow Bluetooth receiver socket and a separate
 * NTRIP caster process on 127.0.0.1. The caster starts once for the class. Each test starts the
 * service with onStartCommand, feeds NMEA into the socket and polls the socket's output, the
 * caster's printed lines or the service's state until an expectation holds or 15 seconds pass. The
 * last test drives the activity through steps 1 to 4 and the disconnect instead.
 */
package com.example.easy_rtk_connect

import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** RtkService between a receiver (Robolectric's Bluetooth shadows) and stubs/NtripCaster.java. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class RelayTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Built with the test instance, after bondReceiver grants permissions and bonds the receiver;
     * the test writes what the receiver sends into its shadow input and reads what the service
     * writes from its shadow output.
     */
    private val socket = bondReceiver().createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    private val nmea = CopyOnWriteArrayList<String>()
    /**
     * Only created here; each test starts it itself with onStartCommand.
     */
    private val controller = Robolectric.buildService(RtkService::class.java).create()

    @After
    fun stopService() {
        controller.destroy()
    }

    companion object {
        // the payload ends in the ASCII digits "401", which are data, not a status
        val rtcm = byteArrayOf(0xD3.toByte(), 0, 4, 0x3E, 0xD0.toByte(), 0, 3, 0x34, 0x30, 0x31)
        const val GGA = "\$GNGGA,023000.00,3723.2475,N,12712.2345,E,4,12,0.6,54.321,M,23.1,M,1.0,0000*4C"
        const val GST = "\$GNGST,023000.00,0.006,0.023,0.020,273.6,0.012,0.016,0.030*6A"
        val casterOutput = CopyOnWriteArrayList<String>()
        var port = 0
        lateinit var caster: Process

        @BeforeClass @JvmStatic
        fun startCaster() {
            // Asks the system for a free port and closes it at once so the caster can bind it.
            port = ServerSocket(0).use { it.localPort }
            val file = File.createTempFile("corrections", ".rtcm").apply { writeBytes(rtcm); deleteOnExit() }
            caster = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NtripCaster.java", "$port", "surveyor", "secret", "MOUNT1", file.path)
                .redirectErrorStream(true).start()
            val lines = caster.inputStream.bufferedReader()
            // Blocks until the caster prints its listening line, so it is bound before any test
            // connects.
            lines.readLine()
            thread(isDaemon = true) { lines.forEachLine { casterOutput.add(it) } }
        }

        @AfterClass @JvmStatic
        fun stopCaster() = caster.destroy()
    }

    /**
     * Polls every 50 ms and fails after 15 seconds, listing the NMEA collected so far.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what: $nmea", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun feed(vararg lines: String) = shadowOf(socket).inputStreamFeeder.write(lines.joinToString("") { "$it\r\n" }.toByteArray())

    /** Starts the service with the extras that step 3's Manual source gives. */
    private fun service(password: String = "secret", mock: Boolean = false): RtkService {
        val service = controller.get()
        // Unconfined runs the collector at once in the calling thread, so it is subscribed before
        // onStartCommand can emit.
        CoroutineScope(Dispatchers.Unconfined).launch { service.nmeaFlow.collect { nmea.add(it) } }
        service.onStartCommand(Intent(app, RtkService::class.java).putExtra("userId", "surveyor").putExtra("password", password)
            .putExtra("server", "127.0.0.1").putExtra("port", port).putExtra("mountPoint", "MOUNT1")
            .putExtra("deviceAddress", RECEIVER).putExtra("useMockLocation", mock), 0, 1)
        return service
    }

    @Test
    fun relaysCorrectionsToReceiverAndGgaToCaster() {
        service()
        val sink = shadowOf(socket).outputStreamSink
        var received = ""
        waitFor("RTCM at the receiver") {
            // Each byte is read as 0 to 255 and toChar maps it one to one, matching the ISO-8859-1
            // string built from rtcm.
            while (sink.available() > 0) received += sink.read().toChar()
            received.contains(String(rtcm, Charsets.ISO_8859_1))
        }
        // Before any receiver sentence is fed, the caster must already get a $GPGGA from the
        // service with latitude 3723.2475,N.
        waitFor("the service's GGA at the caster") { casterOutput.any { it.startsWith("NMEA \$GPGGA,") && it.contains("3723.2475,N") } }
        feed(GGA)
        waitFor("the receiver's GGA at the caster") { "NMEA $GGA" in casterOutput }
        // The receiver's sentences start with $GNGGA, so this counts only the service's own $GPGGA
        // lines; across 11 one-second feeds the count must not grow once the receiver's GGA is
        // flowing.
        val fixedSent = casterOutput.count { it.startsWith("NMEA \$GPGGA,") }
        repeat(11) { feed(GGA); Thread.sleep(1000) }
        assertEquals("fixed GGA sent beside the receiver's", fixedSent, casterOutput.count { it.startsWith("NMEA \$GPGGA,") })
    }

    @Test
    fun qualityFieldGivesStatus() {
        val service = service()
        // The quality field follows the longitude's ",E,"; each pass waits for its status before
        // the next is fed, so a late status from one pass cannot satisfy the next.
        for ((quality, status) in listOf("4" to "RTK(Fixed)", "5" to "RTK(Float)", "2" to "DGPS", "1" to "Single", "0" to "Invalid")) {
            feed(GGA.replace(",E,4,", ",E,$quality,"))
            waitFor(status) { service.rtkStatusInfo.value.status == status }
        }
    }

    /** Robolectric's LocationManager has no test providers: this one keeps what is set on them. */
    @Implements(LocationManager::class)
    class TestProviderLocationManager : ShadowLocationManager() {
        @Implementation
        protected fun setTestProviderLocation(provider: String, location: Location) = setLastKnownLocation(provider, location)
    }

    @Test
    @Config(shadows = [TestProviderLocationManager::class])
    fun fixBecomesMockLocation() {
        service(mock = true)
        feed(GST, GGA)
        val locationManager = app.getSystemService(LocationManager::class.java)!!
        waitFor("the mock location") { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null }
        val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!
        // GGA's 3723.2475 is degrees and minutes: 37 + 23.2475 / 60 = 37.3874583; the longitude
        // 12712.2345 gives 127.2039083.
        assertEquals(37 + 23.2475 / 60, location.latitude, 1e-9)
        assertEquals(127 + 12.2345 / 60, location.longitude, 1e-9)
        // The expected accuracy is 0.020, the same figure step 4 shows as horizontal error for
        // this GST.
        assertEquals(0.020f, location.accuracy, 1e-6f)
    }

    @Test
    fun wrongPasswordIsReported() {
        service(password = "wrong")
        // The caster answers a wrong password with 401, and the service's error text is expected
        // on nmeaFlow.
        waitFor("the authentication error") { "에러: 인증 실패 (ID/PW 확인)" in nmea }
    }

    @Test
    fun stepFourFollowsServiceAndDisconnectStopsIt() {
        // Makes the activity's bindService get this service's own binder, so step 4 follows it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, RtkService::class.java), ComponentName(app, RtkService::class.java), controller.get().onBind(null))
        // Seeded so step 3 opens with Manual chosen and filled in for the local caster.
        app.getSharedPreferences("rtk_settings", 0).edit().putString("last_rts_choice", "Manual").putString("last_manual_host", "127.0.0.1")
            .putString("last_manual_port", "$port").putString("last_manual_user", "surveyor").putString("last_manual_pass", "secret")
            .putString("last_manual_mount", "MOUNT1").apply()
        ActivityScenario.launch(MainActivity::class.java)
        compose.toStep3()
        val intent = compose.connect()
        // The start intent is only recorded, so it is delivered to the service by hand.
        controller.get().onStartCommand(intent, 0, 1)
        feed(GGA, GST)
        // The last text expects the RTCM log to show bytes as spaced hex, the first four of rtcm
        // being D3 00 04 3E.
        for (text in listOf("상태: RTK(Fixed)", "고도: 54.321 m", "수평 오차: 0.020 m", "수직 오차: 0.030 m", GST, "D3 00 04 3E")) {
            compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }

        compose.onNodeWithText("연결 해제").performClick()
        assertEquals(RtkService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        controller.destroy()
        assertFalse(socket.isConnected)
        compose.onNodeWithText("1단계: GPS 수신기 선택").assertExists()
        compose.toStep3()
        compose.connect()
        // No data is fed this time, so the earlier run's GST line must be gone from the new step
        // 4.
        compose.onNodeWithText(GST, substring = true).assertDoesNotExist()
    }
}

/*
 * Hosts the Compose wizard and mirrors a running RtkService into three Compose states. onCreate
 * builds MainScreenContent from values saved in the "rtk_settings" preferences plus those states,
 * asks for any missing permissions, then binds to RtkService. When the binder arrives, one
 * coroutine job copies the service's status flow and its NMEA and RTCM flows into the states that
 * the screens read. The job is replaced on each new connection, and onDestroy ends the binding.
 */
package com.example.easy_rtk_connect

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The app's start: owns the wizard's states, asks for the permissions and follows [RtkService]. */
class MainActivity : ComponentActivity() {
    /**
     * Stays null until the service's status flow delivers its first value.
     */
    private val rtkInfo = mutableStateOf<RtkStatusInfo?>(null)
    /**
     * Both logs are newline-joined text, kept to 100 lines by append.
     */
    private val nmeaLogs = mutableStateOf("")
    private val rtcmLogs = mutableStateOf("")
    /**
     * Parent of the three collectors, so one cancel stops them all.
     */
    private var serviceJob: Job? = null

    // Bound without BIND_AUTO_CREATE: the binding follows the service that step 3 starts and never
    // keeps it alive after step 4 stops it.
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Any other binder leaves the states untouched and starts no collectors.
            val service = (binder as? RtkService.LocalBinder)?.getService() ?: return
            // Cancelling first keeps a repeated connection from running two sets of collectors,
            // which would append each log line twice.
            serviceJob?.cancel()
            serviceJob = lifecycleScope.launch {
                // Each collect does not return while its flow is live, so each gets its own child
                // coroutine; lifecycleScope ends them with the activity.
                launch { service.rtkStatusInfo.collect { rtkInfo.value = it } }
                launch { service.nmeaFlow.collect { nmeaLogs.append(it) } }
                launch { service.rtcmFlow.collect { rtcmLogs.append(it) } }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The states keep their last values; only the copying stops.
            serviceJob?.cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("rtk_settings", MODE_PRIVATE)
        // Falls back to the default when the key is missing or read as null: with no saved port
        // the field starts as "2101".
        fun saved(key: String, default: String = "") = mutableStateOf(prefs.getString(key, default) ?: default)
        val content = MainScreenContent(
            selectedGroup = mutableStateOf(null),
            selectedDeviceName = mutableStateOf(null),
            currentStep = mutableIntStateOf(1),
            selectedDeviceAddress = mutableStateOf(null),
            ngiiUserId = saved("last_ngii_user"),
            rts1Mount = saved("last_rts1_mount", "VRS-RTCM32"),
            rts2Mount = saved("last_rts2_mount", "VRS-RTCM32"),
            rts3Mount = saved("last_rts3_mount", "VRS-RTCM32"),
            selectedRts = saved("last_rts_choice", "RTS2"),
            myGpsUser = saved("last_mygps_user"),
            myGpsPass = saved("last_mygps_pass"),
            myGpsMount = saved("last_mygps_mount"),
            manualHost = saved("last_manual_host"),
            manualPort = saved("last_manual_port", "2101"),
            manualUser = saved("last_manual_user"),
            manualPass = saved("last_manual_pass"),
            manualMount = saved("last_manual_mount"),
            useMockLocation = mutableStateOf(prefs.getBoolean("use_mock_location", false)),
            prefs = prefs,
            context = this,
            rtkInfo = rtkInfo,
            nmeaLogs = nmeaLogs,
            rtcmLogs = rtcmLogs
        )
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) { content.Content() }
            }
        }

        // Only permissions not yet granted are asked for; if all are granted, no dialog is shown.
        val missing = listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            // The result is ignored: step 2 checks BLUETOOTH_CONNECT again each time it composes.
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
                .launch(missing.toTypedArray())
        }
        // If no service runs yet, onServiceConnected comes later, once step 3 starts one.
        bindService(Intent(this, RtkService::class.java), connection, 0)
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }

    /**
     * Example: value "a\nb" and line "c" give "a\nb\nc"; once 100 lines are held, each new line
     * drops the oldest, and a line holding its own newlines counts as several.
     */
    private fun MutableState<String>.append(line: String) {
        // Only the newest 100 lines are kept on screen.
        value = (if (value.isEmpty()) line else value + "\n" + line).lines().takeLast(100).joinToString("\n")
    }
}

package com.example.easy_rtk_connect

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/**
 * Step 2 lists this address, and tests click it.
 */
const val RECEIVER = "00:11:22:33:44:55"

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A receiver named "RTK Rover", bonded unless told otherwise, with the permission to use it. */
fun bondReceiver(enabled: Boolean = true, bonded: Boolean = true): BluetoothDevice {
    // POST_NOTIFICATIONS is not granted, so the start still asks for it.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(enabled)
    val device = adapter.getRemoteDevice(RECEIVER)
    shadowOf(device).setName("RTK Rover")
    // With no bonded device, step 2 shows its empty-list message.
    shadowOf(adapter).setBondedDevices(if (bonded) setOf(device) else emptySet())
    return device
}

fun ComposeTestRule.toStep3() {
    // "GNSS 로버" belongs to the SURVEY group.
    onNodeWithText("GNSS 로버").performClick()
    onNodeWithText("RTK Rover").performClick()
    onNodeWithText("3단계: 보정 정보(NTRIP) 설정").assertExists()
}

/** Taps connect and returns the intent that started [RtkService]. */
fun ComposeTestRule.connect(): Intent {
    onNodeWithText("연결").performClick()
    onNodeWithText("4단계: 연결 상태").assertExists()
    // bindService is recorded among the started services too: the connect is the newest one.
    val started = shadowOf(app).allStartedServices.last()
    assertEquals(RtkService::class.java.name, started.component?.className)
    return started
}

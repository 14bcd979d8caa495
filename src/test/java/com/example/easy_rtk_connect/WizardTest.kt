/*
 * Drives the launched MainActivity under Robolectric through steps 1 to 3. It checks the
 * permission request, what step 2 shows for a usable or unusable receiver, the extras of the
 * intent that connect starts RtkService with for each source, and that settings come back after a
 * relaunch. Bluetooth state and saved settings are set up before each launch, since the activity
 * reads them when it creates and composes.
 */
package com.example.easy_rtk_connect

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Steps 1 to 3 and the connect button, through the launched app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class WizardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsStepOneAndAsksForPermissions() {
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            // COARSE location is asked for too but is not checked here.
            val asked = shadowOf(it).lastRequestedPermission.requestedPermissions.toList()
            assertTrue(asked.containsAll(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
        }
        compose.onNodeWithText("1단계: GPS 수신기 선택").assertExists()
    }

    @Test
    fun choosingDeviceAndReceiverKeepsGroupAndAddress() {
        bondReceiver()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("GNSS 로버").performClick()
        compose.onNodeWithText("선택한 종류: ${DeviceGroup.SURVEY.label}").assertExists()
        compose.onNodeWithContentDescription("블루투스 페어링 안내").assertExists()
        // The address text sits inside the device's card, so the tap reaches the card's click
        // handler.
        compose.onNodeWithText(RECEIVER).performClick()
        assertEquals(RECEIVER, compose.connect().getStringExtra("deviceAddress"))
    }

    @Test
    fun stepTwoStaysWithoutUsableReceiver() {
        // Bluetooth on with nothing bonded, then off: each must show its message and stay on step
        // 2.
        for ((enabled, message) in listOf(true to "페어링된 기기가 없습니다.", false to "블루투스가 꺼져 있습니다. 블루투스를 켜 주세요.")) {
            bondReceiver(enabled, bonded = false)
            // use closes each scenario before the next case sets Bluetooth up again.
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithText("GNSS 로버").performClick()
                compose.onNodeWithText(message).assertExists()
                compose.onNodeWithText("2단계: 블루투스 연결").assertExists()
            }
        }
    }

    @Test
    fun manualConnectStartsServiceAndSettingsComeBackAfterRestart() {
        bondReceiver()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.toStep3()
            compose.onNodeWithText("Manual").performClick()
            // The port field starts at its default 2101, so it is cleared first or the typed
            // digits would join it.
            compose.onNodeWithText("포트").performTextClearance()
            val typed = listOf("호스트" to "127.0.0.1", "포트" to "2102", "사용자 ID" to "surveyor", "비밀번호" to "secret", "마운트포인트" to "MOUNT1")
            typed.forEach { (field, text) -> compose.onNodeWithText(field).performTextInput(text) }
            // The mock switch is the only toggleable node; the radio rows are selectable, not
            // toggleable.
            compose.onNode(isToggleable()).performClick()
            val intent = compose.connect()
            // The port arrives as the Int 2102 though it was typed as text.
            assertEquals(listOf("surveyor", "secret", "127.0.0.1", 2102, "MOUNT1"), extras(intent))
            assertEquals(RECEIVER, intent.getStringExtra("deviceAddress"))
            assertTrue(intent.getBooleanExtra("useMockLocation", false))
        }
        // The second launch has only the saved settings to restore the fields and the switch from.
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("1단계: GPS 수신기 선택").assertExists()
        compose.toStep3()
        // The password is not looked for, since the field masks it.
        listOf("127.0.0.1", "2102", "surveyor", "MOUNT1").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun connectBranchesPickHostPortAndMount() {
        bondReceiver()
        // Seeds every source's settings, including a Manual port "abc" that is not a number.
        app.getSharedPreferences("rtk_settings", 0).edit().putString("last_ngii_user", "ngiiuser")
            .putString("last_rts1_mount", "M1").putString("last_rts2_mount", "M2").putString("last_rts3_mount", "M3")
            .putString("last_mygps_user", "gpsuser").putString("last_mygps_pass", "gpspass").putString("last_mygps_mount", "ICE")
            .putString("last_manual_port", "abc").apply()
        ActivityScenario.launch(MainActivity::class.java)
        // The Manual case shows how connect treats the seeded settings: unseeded fields come out
        // empty and the "abc" port gives 2101. RTS2 is not among the cases.
        val expected = mapOf(
            "RTS1" to listOf("ngiiuser", "ngii", "rts1.ngii.go.kr", 2101, "M1"),
            "RTS3" to listOf("ngiiuser", "ngii", "rts3.ngii.go.kr", 2101, "M3"),
            "MYGPS" to listOf("gpsuser", "gpspass", "kr.icecors.com", 8686, "ICE"),
            "Manual" to listOf("", "", "", 2101, "")
        )
        for ((choice, values) in expected) {
            compose.toStep3()
            compose.onNodeWithText(choice).performClick()
            assertEquals(choice, values, extras(compose.connect()))
            // Disconnecting must stop the service and return to step 1, where the next pass
            // starts.
            compose.onNodeWithText("연결 해제").performClick()
            assertEquals(RtkService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
            compose.onNodeWithText("1단계: GPS 수신기 선택").assertExists()
        }
    }

    /**
     * Fixed order: userId, password, server, port, mountPoint; a missing port reads as 0.
     */
    private fun extras(intent: Intent) = listOf(
        intent.getStringExtra("userId"), intent.getStringExtra("password"), intent.getStringExtra("server"),
        intent.getIntExtra("port", 0), intent.getStringExtra("mountPoint")
    )
}

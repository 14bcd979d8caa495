/*
 * Runs a four-step connection wizard: pick a device, connect over Bluetooth, enter NTRIP
 * correction settings and start streaming, then watch status and disconnect. Every value lives in
 * MutableState holders handed in by the caller, so writing them from a step's callback recomposes
 * the screen. Writing currentStep chooses which step composable is shown. Step 3's connect action
 * saves all fields to SharedPreferences and then starts RtkService as a foreground service with
 * the chosen credentials. Step 4's disconnect action stops that service, clears both logs and
 * returns to step 1.
 */
package com.example.easy_rtk_connect

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own; each field is a caller-owned holder, and reading its value inside
 * Content subscribes the composition, so updates from callbacks or from other code holding the
 * same holders redraw the screen.
 */
internal class MainScreenContent(
    private val selectedGroup: MutableState<DeviceGroup?>,
    private val selectedDeviceName: MutableState<String?>,
    private val currentStep: MutableIntState,
    private val selectedDeviceAddress: MutableState<String?>,
    private val ngiiUserId: MutableState<String>,
    private val rts1Mount: MutableState<String>,
    private val rts2Mount: MutableState<String>,
    private val rts3Mount: MutableState<String>,
    private val selectedRts: MutableState<String>,
    private val myGpsUser: MutableState<String>,
    private val myGpsPass: MutableState<String>,
    private val myGpsMount: MutableState<String>,
    private val manualHost: MutableState<String>,
    private val manualPort: MutableState<String>,
    private val manualUser: MutableState<String>,
    private val manualPass: MutableState<String>,
    private val manualMount: MutableState<String>,
    private val useMockLocation: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val rtkInfo: MutableState<RtkStatusInfo?>,
    private val nmeaLogs: MutableState<String>,
    private val rtcmLogs: MutableState<String>
) {
    
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The when has no else branch, so a currentStep outside 1 to 4 leaves the Column
            // empty.
            when (currentStep.intValue) {
                // STEP 1: Device Selection
                1 -> {
                    // Sets group and device name before advancing, because step 2 reads
                    // selectedGroup on its first composition.
                    Step1DeviceSelection(
                        onDeviceSelected = { group, deviceName ->
                            selectedGroup.value = group
                            selectedDeviceName.value = deviceName
                            currentStep.intValue = 2
                        }
                    )
                }

                // STEP 2: Bluetooth Connection
                2 -> {
                    // The address stored here is only used later, as the deviceAddress extra of
                    // the service Intent built in step 3.
                    Step2BluetoothConnection(
                        group = selectedGroup.value,
                        onDeviceConnected = { address ->
                            selectedDeviceAddress.value = address
                            currentStep.intValue = 3
                        }
                    )
                }

                // STEP 3: NTRIP Settings & Connection
                3 -> {
                    // Each setting is passed as a current value plus a setter lambda, so
                    // Step3NtripSettings stays stateless and edits land in the shared holders that
                    // onConnect reads.
                    Step3NtripSettings(
                        ngiiUserId = ngiiUserId.value,
                        onUserIdChange = { ngiiUserId.value = it },
                        rts1Mount = rts1Mount.value,
                        onRts1MountChange = { rts1Mount.value = it },
                        rts2Mount = rts2Mount.value,
                        onRts2MountChange = { rts2Mount.value = it },
                        rts3Mount = rts3Mount.value,
                        onRts3MountChange = { rts3Mount.value = it },
                        selectedRts = selectedRts.value,
                        onRtsSelect = { selectedRts.value = it },
                        myGpsUser = myGpsUser.value,
                        onMyGpsUserChange = { myGpsUser.value = it },
                        myGpsPass = myGpsPass.value,
                        onMyGpsPassChange = { myGpsPass.value = it },
                        myGpsMount = myGpsMount.value,
                        onMyGpsMountChange = { myGpsMount.value = it },
                        manualHost = manualHost.value,
                        onManualHostChange = { manualHost.value = it },
                        manualPort = manualPort.value,
                        onManualPortChange = { manualPort.value = it },
                        manualUser = manualUser.value,
                        onManualUserChange = { manualUser.value = it },
                        manualPass = manualPass.value,
                        onManualPassChange = { manualPass.value = it },
                        manualMount = manualMount.value,
                        onManualMountChange = { manualMount.value = it },
                        useMockSource = useMockLocation.value,
                        onMockSourceChange = { 
                            useMockLocation.value = it
                            prefs.edit().putBoolean("use_mock_location", it).apply()
                        },
                        onConnect = {
                            // 설정 저장
                            prefs.edit().apply {
                                // All puts go into one editor and are committed together by the
                                // trailing apply, which writes asynchronously; their order here
                                // has no effect.
                                putString("last_ngii_user", ngiiUserId.value)
                                putString("last_rts1_mount", rts1Mount.value)
                                putString("last_rts2_mount", rts2Mount.value)
                                putString("last_rts3_mount", rts3Mount.value)
                                putString("last_mygps_user", myGpsUser.value)
                                putString("last_mygps_pass", myGpsPass.value)
                                putString("last_mygps_mount", myGpsMount.value)
                                putString("last_manual_host", manualHost.value)
                                putString("last_manual_port", manualPort.value)
                                putString("last_manual_user", manualUser.value)
                                putString("last_manual_pass", manualPass.value)
                                putString("last_manual_mount", manualMount.value)
                                putString("last_rts_choice", selectedRts.value)
                                // The mock flag is already saved on every toggle, and saving it
                                // again here keeps the stored value equal to the one sent to the
                                // service.
                                putBoolean("use_mock_location", useMockLocation.value)
                            }.apply()

                            // 서비스 시작
                            val intent = Intent(context, RtkService::class.java).apply {
                                // selectedRts picks the provider: "MYGPS" and "Manual" have their
                                // own branches, and any other value takes the RTS path below.
                                if (selectedRts.value == "MYGPS") {
                                    putExtra("userId", myGpsUser.value)
                                    putExtra("password", myGpsPass.value)
                                    putExtra("server", "kr.icecors.com")
                                    // The port is put as an Int, unlike the String port typed for
                                    // Manual, so the service reads one type in every branch.
                                    putExtra("port", 8686)
                                    putExtra("mountPoint", myGpsMount.value)
                                } else if (selectedRts.value == "Manual") {
                                    putExtra("userId", manualUser.value)
                                    putExtra("password", manualPass.value)
                                    putExtra("server", manualHost.value)
                                    // A blank or non-numeric port falls back to 2101.
                                    putExtra("port", manualPort.value.toIntOrNull() ?: 2101)
                                    putExtra("mountPoint", manualMount.value)
                                } else {
                                    putExtra("userId", ngiiUserId.value)
                                    // On the RTS path only the user ID varies; the password, port
                                    // and host list are fixed in code.
                                    putExtra("password", "ngii")
                                    // The server choice falls back to the RTS2 host for any value
                                    // other than RTS1 or RTS3, while the mount choice on the next
                                    // line falls back to rts3Mount for any value other than RTS1
                                    // or RTS2. For "RTS2" both pick RTS2, but an unrecognised
                                    // value pairs the RTS2 host with the RTS3 mount.
                                    putExtra("server", if (selectedRts.value == "RTS1") "rts1.ngii.go.kr" else if (selectedRts.value == "RTS3") "rts3.ngii.go.kr" else "rts2.ngii.go.kr")
                                    putExtra("port", 2101)
                                    putExtra("mountPoint", if (selectedRts.value == "RTS1") rts1Mount.value else if (selectedRts.value == "RTS2") rts2Mount.value else rts3Mount.value)
                                }
                                // selectedDeviceAddress is nullable, so if step 2 never set it the
                                // extra is put as a null String.
                                putExtra("deviceAddress", selectedDeviceAddress.value)
                                // The same flag that was just saved to preferences is also sent as
                                // an extra, so the service gets it from the Intent.
                                putExtra("useMockLocation", useMockLocation.value)
                            }
                            context.startForegroundService(intent)
                            currentStep.intValue = 4
                        }
                    )
                }

                // STEP 4: Connection Status & Control
                4 -> {
                    // rtkInfo and both log strings are read from holders that other code fills, so
                    // this step redraws as the service reports progress. Disconnect stops the
                    // service and empties the logs, so a later session starts with blank text. It
                    // leaves preferences and the step 3 fields untouched.
                    Step4ConnectionStatus(
                        rtkInfo = rtkInfo.value,
                        nmeaLogs = nmeaLogs.value,
                        rtcmLogs = rtcmLogs.value,
                        onDisconnect = {
                            // 서비스 중지
                            context.stopService(Intent(context, RtkService::class.java))
                            // 로그 초기화
                            nmeaLogs.value = ""
                            rtcmLogs.value = ""
                            // Step 1로 돌아감
                            currentStep.intValue = 1
                        }
                    )
                }
            }
        }
    }
}

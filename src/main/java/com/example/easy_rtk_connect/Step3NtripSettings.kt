/*
 * Draws step 3 as a stateless form: every value comes in as a parameter and every edit goes out
 * through its callback, so the caller owns the state. The radio rows pick the source by its
 * string, the branch below shows only the chosen source's fields, and the connect button reports
 * nothing but the tap, leaving the caller to read the current values.
 */
package com.example.easy_rtk_connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Step 3: the correction source ("RTS1", "RTS2", "RTS3" of NGII, "MYGPS" or "Manual"), the fields
 * of the chosen source, the mock location switch and the connect button.
 */
@Composable
fun Step3NtripSettings(
    ngiiUserId: String,
    onUserIdChange: (String) -> Unit,
    rts1Mount: String,
    onRts1MountChange: (String) -> Unit,
    rts2Mount: String,
    onRts2MountChange: (String) -> Unit,
    rts3Mount: String,
    onRts3MountChange: (String) -> Unit,
    selectedRts: String,
    onRtsSelect: (String) -> Unit,
    myGpsUser: String,
    onMyGpsUserChange: (String) -> Unit,
    myGpsPass: String,
    onMyGpsPassChange: (String) -> Unit,
    myGpsMount: String,
    onMyGpsMountChange: (String) -> Unit,
    manualHost: String,
    onManualHostChange: (String) -> Unit,
    manualPort: String,
    onManualPortChange: (String) -> Unit,
    manualUser: String,
    onManualUserChange: (String) -> Unit,
    manualPass: String,
    onManualPassChange: (String) -> Unit,
    manualMount: String,
    onManualMountChange: (String) -> Unit,
    useMockSource: Boolean,
    onMockSourceChange: (Boolean) -> Unit,
    onConnect: () -> Unit
) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text("3단계: 보정 정보(NTRIP) 설정", style = MaterialTheme.typography.titleLarge)
        // These strings are the values that selectedRts holds and onRtsSelect receives.
        listOf("RTS1", "RTS2", "RTS3", "MYGPS", "Manual").forEach { choice ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = selectedRts == choice, role = Role.RadioButton) { onRtsSelect(choice) }
            ) {
                // onClick is null so the row alone handles taps and the button is not a second
                // touch target.
                RadioButton(selected = selectedRts == choice, onClick = null)
                Text(choice, modifier = Modifier.padding(start = 8.dp))
            }
        }
        // Any value other than "MYGPS" or "Manual" falls to the NGII branch: a value such as "X"
        // shows the NGII user ID and the RTS3 mount field while no radio button is selected.
        when (selectedRts) {
            "MYGPS" -> {
                Field("MYGPS 사용자 ID", myGpsUser, onMyGpsUserChange)
                Field("MYGPS 비밀번호", myGpsPass, onMyGpsPassChange, password = true)
                Field("MYGPS 마운트포인트", myGpsMount, onMyGpsMountChange)
            }
            "Manual" -> {
                Field("호스트", manualHost, onManualHostChange)
                // The port stays free text here; turning it into a number is left to whoever
                // handles onConnect.
                Field("포트", manualPort, onManualPortChange)
                Field("사용자 ID", manualUser, onManualUserChange)
                Field("비밀번호", manualPass, onManualPassChange, password = true)
                Field("마운트포인트", manualMount, onManualMountChange)
            }
            else -> {
                // One NGII user ID is shared by RTS1, RTS2 and RTS3; only the mount field changes
                // with the choice.
                Field("NGII 사용자 ID", ngiiUserId, onUserIdChange)
                when (selectedRts) {
                    "RTS1" -> Field("RTS1 마운트포인트", rts1Mount, onRts1MountChange)
                    "RTS2" -> Field("RTS2 마운트포인트", rts2Mount, onRts2MountChange)
                    else -> Field("RTS3 마운트포인트", rts3Mount, onRts3MountChange)
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        ) {
            Text("가상 위치(Mock) 제공")
            // The switch only reports the new value; it flips only when the caller feeds it back
            // as useMockSource.
            Switch(checked = useMockSource, onCheckedChange = onMockSourceChange)
        }
        Button(onClick = onConnect, modifier = Modifier.fillMaxWidth()) { Text("연결") }
    }
}

/**
 * One single-line, full-width text field; password masks only what is drawn, and onValueChange
 * still gets the plain text.
 */
@Composable
private fun Field(label: String, value: String, onValueChange: (String) -> Unit, password: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

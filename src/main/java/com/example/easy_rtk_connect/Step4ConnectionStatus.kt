/*
 * Shows the receiver's fix in a card, then the disconnect button, then the NMEA and RTCM logs, all
 * in one vertically scrolling column. It only displays what it is given: the strings of
 * RtkStatusInfo appear as they are with " m" appended, and each log is one monospace Text whose
 * newlines make its lines.
 */
package com.example.easy_rtk_connect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Step 4: the receiver's fix and errors, the NMEA and RTCM logs, and the disconnect button. */
@Composable
fun Step4ConnectionStatus(rtkInfo: RtkStatusInfo?, nmeaLogs: String, rtcmLogs: String, onDisconnect: () -> Unit) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text("4단계: 연결 상태", style = MaterialTheme.typography.titleLarge)
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Column(modifier = Modifier.padding(12.dp)) {
                // Null means no status has arrived yet, so a waiting message replaces the four
                // values.
                if (rtkInfo == null) {
                    Text("연결 대기 중")
                } else {
                    Text("상태: ${rtkInfo.status}")
                    Text("고도: ${rtkInfo.altitude} m")
                    Text("수평 오차: ${rtkInfo.horizontalError} m")
                    Text("수직 오차: ${rtkInfo.verticalError} m")
                }
            }
        }
        // The button sits above the logs, so it stays near the top however long they grow.
        Button(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) { Text("연결 해제") }
        Text("NMEA 로그", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        Text(nmeaLogs, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        Text("RTCM 로그", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        Text(rtcmLogs, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
}

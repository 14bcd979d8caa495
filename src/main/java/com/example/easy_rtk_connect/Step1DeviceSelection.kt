/*
 * Shows a heading, then each DeviceGroup with its label above one clickable card per device name;
 * a tap passes that group and name to onDeviceSelected, leaving navigation to the caller.
 */
package com.example.easy_rtk_connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Step 1: lists every [DeviceGroup] with its devices; a tap picks the group and the device name. */
@Composable
fun Step1DeviceSelection(onDeviceSelected: (DeviceGroup, String) -> Unit) {
    Column {
        Text("1단계: GPS 수신기 선택", style = MaterialTheme.typography.titleLarge)
        // entries follows the enum's declaration order, so HANDHELD is listed first.
        DeviceGroup.entries.forEach { group ->
            Text(group.label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
            group.devices.forEach { deviceName ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable { onDeviceSelected(group, deviceName) }
                ) {
                    Text(deviceName, modifier = Modifier.padding(12.dp))
                }
            }
        }
    }
}

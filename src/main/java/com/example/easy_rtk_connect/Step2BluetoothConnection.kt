/*
 * Lists the phone's bonded Bluetooth devices as tappable cards under a pairing guide image, or
 * shows one message saying why none can be listed. The adapter and the BLUETOOTH_CONNECT grant are
 * read on each composition; nothing here observes them for changes. A tap passes the chosen
 * device's address to onDeviceConnected.
 */
package com.example.easy_rtk_connect

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Step 2: shows the pairing guide and the receivers already paired with this phone; a tap hands on
 * the device's address. The group may be null.
 */
@SuppressLint("MissingPermission")
@Composable
fun Step2BluetoothConnection(group: DeviceGroup?, onDeviceConnected: (String) -> Unit) {
    val context = LocalContext.current
    // Without a BluetoothManager the adapter is null, which is then handled as Bluetooth being
    // off.
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    val permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED
    Column {
        Text("2단계: 블루투스 연결", style = MaterialTheme.typography.titleLarge)
        group?.let { Text("선택한 종류: ${it.label}") }
        Image(
            painter = painterResource(R.drawable.guide_bluetooth),
            contentDescription = "블루투스 페어링 안내",
            modifier = Modifier.padding(vertical = 8.dp).size(160.dp)
        )
        Text("휴대폰 설정에서 수신기를 먼저 페어링한 뒤, 아래 목록에서 선택하세요.")
        val enabled = adapter?.isEnabled == true
        // enabled is true only for a non-null adapter, so the !! holds; bondedDevices is read only
        // with the permission granted.
        val devices = if (enabled && permitted) adapter!!.bondedDevices.toList() else emptyList()
        // The order picks one message: with Bluetooth off, that message shows even when the
        // permission is also missing.
        when {
            !enabled -> Text("블루투스가 꺼져 있습니다. 블루투스를 켜 주세요.")
            !permitted -> Text("블루투스 연결 권한이 필요합니다.")
            devices.isEmpty() -> Text("페어링된 기기가 없습니다.")
        }
        devices.forEach { device ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clickable { onDeviceConnected(device.address) }
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(device.name ?: "이름 없는 기기")
                    Text(device.address, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/*
 * Runs a foreground Android service that bridges an NTRIP caster and a Bluetooth GNSS receiver.
 * Correction bytes read from the caster socket are written to the receiver. NMEA lines read from
 * the receiver are parsed, forwarded to the caster when they are GGA, and can be pushed into a
 * test location provider. onStartCommand reads the settings from the intent, shows the
 * notification, then launches one coroutine that sets up the mock provider before entering the
 * polling loop in startBridgeCommunication. Shared state lives in the socket fields, the
 * isMockingEnabled flag and three flows that report raw lines, a correction hex preview and the
 * latest fix status.
 */
package com.example.easy_rtk_connect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.util.Base64

import androidx.core.app.NotificationCompat

import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RtkService : Service() {
    /**
     * The IO dispatcher suits the blocking socket calls in the loop. Cancelling this Job in
     * onDestroy makes while(isActive) stop.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())
    
    private var ntripSocket: Socket? = null
    private var btSocket: BluetoothSocket? = null
    private var locationManager: LocationManager? = null
    /**
     * Set from the intent and cleared by setupMockLocation when the provider cannot be registered;
     * parseNmea and both cleanup paths read it.
     */
    private var isMockingEnabled = false

    /**
     * With replay = 1 and DROP_OLDEST, tryEmit never fails or suspends. A late collector sees only
     * the most recent line or status message.
     */
    private val _nmeaFlow = MutableSharedFlow<String>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val nmeaFlow: SharedFlow<String> = _nmeaFlow.asSharedFlow()

    /**
     * Each value holds the first 16 or fewer bytes of one caster chunk as space-separated hex.
     */
    private val _rtcmFlow = MutableSharedFlow<String>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val rtcmFlow: SharedFlow<String> = _rtcmFlow.asSharedFlow()

    private val _rtkStatusInfo = MutableStateFlow(RtkStatusInfo())
    val rtkStatusInfo: StateFlow<RtkStatusInfo> = _rtkStatusInfo.asStateFlow()

    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val MOCK_PROVIDER = LocationManager.GPS_PROVIDER

    /**
     * Lets a client bound in the same process reach the service instance and collect its flows.
     */
    inner class LocalBinder : Binder() { fun getService(): RtkService = this@RtkService }
    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    /**
     * Missing extras fall back to defaults. The user id and password are trimmed before they go
     * into the Basic auth header. START_REDELIVER_INTENT has the system restart the service with
     * the same intent, so the settings come back after a restart.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val userId = intent?.getStringExtra("userId")?.trim() ?: ""
        val pass = (intent?.getStringExtra("password") ?: "ngii").trim()
        val host = intent?.getStringExtra("server") ?: "rts2.ngii.go.kr"
        val port = intent?.getIntExtra("port", 2101) ?: 2101
        val mount = intent?.getStringExtra("mountPoint") ?: "VRS-RTCM32"
        val address = intent?.getStringExtra("deviceAddress") ?: ""
        isMockingEnabled = intent?.getBooleanExtra("useMockLocation", false) ?: false

        startForegroundService()
        serviceScope.launch {
            // Mock setup finishes before the bridge starts, so isMockingEnabled is settled before
            // any NMEA is parsed.
            if (isMockingEnabled) setupMockLocation()
            startBridgeCommunication(userId, pass, host, port, mount, address)
        }
        return START_REDELIVER_INTENT
    }

    /**
     * Removing first clears a provider of the same name left from an earlier run. A
     * SecurityException means this app is not the selected mock location app, and any other
     * failure is reported with its message. Both failures turn mocking off, so parseNmea stops
     * feeding positions.
     */
    private fun setupMockLocation() {
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            // 기존 설정 제거 (활성화 전 정리)
            locationManager?.removeTestProvider(MOCK_PROVIDER)
        } catch (e: Exception) {}

        try {
            try {
                // The seven flags are, in order: requires network, satellite and cell, has
                // monetary cost, and supports altitude, speed and bearing.
                locationManager?.addTestProvider(
                    MOCK_PROVIDER, false, false, false, false, true, true, true, 
                    ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_FINE
                )
                locationManager?.setTestProviderEnabled(MOCK_PROVIDER, true)
                _nmeaFlow.tryEmit("시스템 가상 위치(Mock) 활성화 완료")
            } catch (e: SecurityException) {
                isMockingEnabled = false
                _nmeaFlow.tryEmit("가상 위치 에러: 개발자 옵션에서 '가상 위치 앱'으로 선택해 주세요.")
            }
        } catch (e: Exception) {
            isMockingEnabled = false
            _nmeaFlow.tryEmit("가상 위치 설정 실패: ${e.message}")
        }
    }

    /**
     * IMPORTANCE_LOW keeps the notification silent. Recreating an existing channel changes
     * nothing.
     */
    private fun startForegroundService() {
        val channelId = "rtk_monitor_channel"
        val channel = NotificationChannel(channelId, "RTK Monitor", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        startForeground(1, NotificationCompat.Builder(this, channelId)
            .setContentTitle("RTK 데이터 중계 중")
            .setContentText("실시간 오차 정보 및 가상 위치를 제공 중입니다.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation).build())
    }

    /**
     * Returns "0.000" for a null or empty field and drops a trailing checksum, so "12.5*4A"
     * becomes "12.5". This matters for the last field of a sentence.
     */
    private fun cleanField(data: String?): String {
        if (data.isNullOrEmpty()) return "0.000"
        return if (data.contains("*")) data.substringBefore("*") else data
    }

    /**
     * NMEA writes angles as degrees followed by minutes, and the two digits before the point start
     * the minutes. For example, "4807.038" with "N" has idx 4, so degrees is 48 and minutes is
     * 7.038, giving 48 + 0.1173 = 48.1173. S and W are negated. Empty, dotless or unparsable input
     * returns 0.0.
     */
    private fun convertNmeaToDecimal(nmeaCoord: String?, hemisphere: String?): Double {
        if (nmeaCoord.isNullOrEmpty() || hemisphere.isNullOrEmpty() || !nmeaCoord.contains(".")) return 0.0
        return try {
            val idx = nmeaCoord.indexOf('.')
            // With fewer than two digits before the point, idx - 2 is negative and substring
            // throws, which yields 0.0. With exactly two digits, degrees is empty and counts as 0.
            val degrees = nmeaCoord.substring(0, idx - 2).let { if (it.isEmpty()) 0.0 else it.toDouble() }
            val minutes = nmeaCoord.substring(idx - 2).toDouble()
            val decimal = degrees + (minutes / 60.0)
            if (hemisphere == "S" || hemisphere == "W") decimal * -1.0 else decimal
        } catch (e: Exception) { 0.0 }
    }

    /**
     * Sentences are matched by substring, so any talker prefix such as GP or GN is accepted. Any
     * exception is swallowed and leaves the status unchanged.
     */
    private fun parseNmea(line: String) {
        try {
            val parts = line.split(",")
            if (line.contains("GGA")) {
                // Field 6 of GGA is the fix quality code. Unlisted codes, including 0, show as
                // Invalid.
                val qualityValue = parts.getOrNull(6) ?: "0"
                val statText = when (qualityValue) {
                    "4" -> "RTK(Fixed)"
                    "5" -> "RTK(Float)"
                    "2" -> "DGPS"
                    "1" -> "Single"
                    else -> "Invalid"
                }
                val altitudeVal = cleanField(parts.getOrNull(9))
                _rtkStatusInfo.value = _rtkStatusInfo.value.copy(altitude = altitudeVal, status = statText)

                // Only quality codes 1, 2, 4 and 5 move the mock position; other codes update only
                // the status text.
                if (isMockingEnabled && (qualityValue == "4" || qualityValue == "5" || qualityValue == "2" || qualityValue == "1")) {
                    val lat = convertNmeaToDecimal(parts.getOrNull(2), parts.getOrNull(3))
                    val lng = convertNmeaToDecimal(parts.getOrNull(4), parts.getOrNull(5))
                    val alt = altitudeVal.toDoubleOrNull() ?: 0.0
                    updateMockLocation(lat, lng, alt)
                }
            } else if (line.contains("GST")) {
                // GST fields 6 to 8 are the latitude, longitude and altitude error estimates. The
                // horizontal value is their root sum square, so 0.03 and 0.04 give "0.050".
                val errLat = cleanField(parts.getOrNull(6)).toDoubleOrNull() ?: 0.0
                val errLng = cleanField(parts.getOrNull(7)).toDoubleOrNull() ?: 0.0
                val errAlt = cleanField(parts.getOrNull(8)).toDoubleOrNull() ?: 0.0
                val horizontalError = sqrt(errLat * errLat + errLng * errLng)

                _rtkStatusInfo.value = _rtkStatusInfo.value.copy(
                    horizontalError = "%.3f".format(horizontalError),
                    verticalError = "%.3f".format(errAlt)
                )
            }
        } catch (e: Exception) {}
    }

    private fun updateMockLocation(lat: Double, lng: Double, alt: Double) {
        // A coordinate of exactly 0.0 is what convertNmeaToDecimal returns on failure, so such
        // fixes are skipped.
        if (lat == 0.0 || lng == 0.0) return
        val loc = Location(MOCK_PROVIDER).apply {
            latitude = lat
            longitude = lng
            altitude = alt
            time = System.currentTimeMillis()
            // Accuracy comes from the last GST values and falls back to 1.0 m when the stored text
            // does not parse.
            accuracy = _rtkStatusInfo.value.horizontalError.toFloatOrNull() ?: 1.0f
            verticalAccuracyMeters = _rtkStatusInfo.value.verticalError.toFloatOrNull() ?: 1.0f
            // A test location needs both wall-clock time and elapsed realtime set, or
            // setTestProviderLocation rejects it.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        try { locationManager?.setTestProviderLocation(MOCK_PROVIDER, loc) } catch (e: Exception) {}
    }

    /**
     * XORs every character code, so the caller must pass the text between '$' and '*'. The result
     * is two uppercase hex digits.
     */
    private fun calcChecksum(data: String): String {
        var checksum = 0
        for (char in data) checksum = checksum xor char.code
        return String.format("%02X", checksum)
    }

    /**
     * Builds a GGA with the current UTC time but a fixed position and quality 1. The caster gets
     * this before any receiver GGA exists, and again whenever the receiver goes quiet.
     */
    private fun getGgaSentence(): String {
        val utc = SimpleDateFormat("HHmmss.SS", Locale.KOREA).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val body = "GPGGA,$utc,3723.2475,N,12712.2345,E,1,08,0.9,54.5,M,46.9,M,,"
        return "$$body*${calcChecksum(body)}\r\n"
    }

    /**
     * Connects Bluetooth if an address is given, then TCP with a 10-second timeout. It sends the
     * NTRIP request plus a GGA and polls both streams. Any exception ends the bridge, and finally
     * releases the sockets and the test provider.
     */
    private suspend fun startBridgeCommunication(userId: String, pass: String, host: String, port: Int, mount: String, address: String) {
        coroutineScope {
            try {
                if (address.isNotEmpty()) {
                    delay(1000)
                    _nmeaFlow.tryEmit("GPS 연결 중: $address")
                    val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                    val device = manager.adapter.getRemoteDevice(address)
                    btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    // connect() blocks until the link is up or throws into the catch below.
                    btSocket?.connect()
                    _nmeaFlow.tryEmit("블루투스 연결 완료")
                }

                _nmeaFlow.tryEmit("서버 접속 시도: $host:$port")
                ntripSocket = Socket()
                ntripSocket?.connect(InetSocketAddress(host, port), 10000)
                ntripSocket?.tcpNoDelay = true

                val ntripOut = ntripSocket!!.getOutputStream()
                val ntripIn = ntripSocket!!.getInputStream()
                val btOut = btSocket?.outputStream
                val btIn = btSocket?.inputStream

                val auth = Base64.encodeToString("$userId:$pass".toByteArray(), Base64.NO_WRAP)
                // A GET for the mount point, with user:password Base64-encoded as HTTP Basic
                // credentials.
                val request = "GET /$mount HTTP/1.0\r\nUser-Agent: NTRIP EasyConnect\r\nAuthorization: Basic $auth\r\nConnection: keep-alive\r\n\r\n"
                ntripOut.write(request.toByteArray())
                ntripOut.write(getGgaSentence().toByteArray())
                ntripOut.flush()

                val buffer = ByteArray(4096)
                val nmeaBuffer = StringBuilder()
                var lastGgaTime = System.currentTimeMillis()
                var awaitingStatus = true

                // Reads happen only when available() reports bytes. This keeps the loop from
                // blocking, so it can still send periodic GGA and notice cancellation.
                while (isActive) {
                    // 수신기 GGA가 10초 넘게 없으면 서버에 GGA 위치 전송
                    if (System.currentTimeMillis() - lastGgaTime > 10000) {
                        // Both this path and receiver GGA forwarding reset lastGgaTime, so the
                        // fixed sentence is sent only while the receiver is silent.
                        ntripOut.write(getGgaSentence().toByteArray())
                        ntripOut.flush()
                        lastGgaTime = System.currentTimeMillis()
                    }

                    if (ntripIn.available() > 0) {
                        val bytesRead = ntripIn.read(buffer)
                        if (bytesRead > 0) {
                            // Only the first line of up to 200 bytes is checked for an
                            // authentication failure.
                            val responsePart = String(buffer, 0, bytesRead.coerceAtMost(200)).substringBefore("\n")
                            if (awaitingStatus && (responsePart.contains("401") || responsePart.contains("Unauthorized"))) {
                                _nmeaFlow.tryEmit("에러: 인증 실패 (ID/PW 확인)")
                                break
                            }
                            // After the first chunk passes, the check stops, so later correction
                            // bytes that happen to contain "401" do not end the loop. That first
                            // chunk, response header included, still goes to the receiver.
                            awaitingStatus = false
                            btOut?.write(buffer, 0, bytesRead)
                            btOut?.flush()
                            _rtcmFlow.tryEmit(buffer.sliceArray(0 until bytesRead.coerceAtMost(16)).joinToString(" ") { "%02X".format(it) })
                        }
                    }

                    if (btIn != null && btIn.available() > 0) {
                        val bytesRead = btIn.read(buffer)
                        if (bytesRead > 0) {
                            val chunk = String(buffer, 0, bytesRead)
                            // A line may span several reads. The buffer keeps the partial tail
                            // until its newline arrives, and trim strips the carriage return.
                            nmeaBuffer.append(chunk)
                            while (nmeaBuffer.contains("\n")) {
                                val end = nmeaBuffer.indexOf("\n")
                                val line = nmeaBuffer.substring(0, end).trim()
                                nmeaBuffer.delete(0, end + 1)
                                if (line.startsWith("$")) {
                                    parseNmea(line)
                                    if (line.contains("GGA")) {
                                        // The trimmed line is sent again with CRLF restored.
                                        ntripOut.write((line + "\r\n").toByteArray())
                                        ntripOut.flush()
                                        lastGgaTime = System.currentTimeMillis()
                                    }
                                    _nmeaFlow.tryEmit(line)
                                }
                            }
                        }
                    }
                    delay(20)
                }
            } catch (e: Exception) {
                _nmeaFlow.tryEmit("에러: ${e.message}")
            } finally {
                // Runs after an error, an authentication failure or cancellation alike.
                ntripSocket?.close(); btSocket?.close()
                if (isMockingEnabled) {
                    try { locationManager?.removeTestProvider(MOCK_PROVIDER) } catch(e: Exception) {}
                }
                _nmeaFlow.tryEmit("통신이 종료되었습니다.")
            }
        }
    }

    override fun onDestroy() {
        // Closing the sockets before cancelling the scope makes any blocked socket call in the
        // loop throw, so the coroutine reaches its finally block.
        ntripSocket?.close(); btSocket?.close()
        if (isMockingEnabled) {
            try { locationManager?.removeTestProvider(MOCK_PROVIDER) } catch(e: Exception) {}
        }
        serviceScope.cancel()
        super.onDestroy()
    }
}

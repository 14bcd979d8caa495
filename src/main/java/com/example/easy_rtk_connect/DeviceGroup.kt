package com.example.easy_rtk_connect

/** The kinds of Bluetooth GPS receivers offered in step 1, each with the device names under it. */
enum class DeviceGroup(val label: String, val devices: List<String>) {
    /**
     * The order of entries is the order step 1 lists them in.
     */
    HANDHELD("휴대형 RTK 수신기", listOf("RTK 수신기 (휴대형)", "RTK 수신기 (폴 장착형)")),
    SURVEY("측량용 GNSS 수신기", listOf("GNSS 로버", "GNSS 스마트 안테나")),
    MODULE("블루투스 GNSS 모듈", listOf("GNSS 모듈 (SPP)", "기타 SPP 수신기"))
}

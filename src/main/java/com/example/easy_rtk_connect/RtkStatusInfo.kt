package com.example.easy_rtk_connect

/** The receiver's fix as parsed by [RtkService] from GGA (status, altitude) and GST (errors). */
data class RtkStatusInfo(
    val status: String = "-",
    val altitude: String = "0.000",
    val horizontalError: String = "0.000",
    val verticalError: String = "0.000"
)

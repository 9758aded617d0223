package com.example.nixieclock.backend.NTP

import java.net.InetAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.apache.commons.net.ntp.NTPUDPClient

/**
 * Asks an NTP server for the time over UDP, off the main thread. The server is a public pool unless
 * the system properties nixieclock.ntp.host and nixieclock.ntp.port name another.
 */
object SNTPClient {

    interface Listener {
        fun onTimeReceived(rawDate: String)
        fun onError(ex: Exception)
    }

    /** Gives the listener the server's time in timeZone, as yyyy-MM-dd'T'HH:mm:ssZ. */
    fun getDate(timeZone: TimeZone, listener: Listener) {
        thread {
            val client = NTPUDPClient()
            try {
                client.setDefaultTimeout(Duration.ofSeconds(5))
                val server = InetAddress.getByName(System.getProperty("nixieclock.ntp.host", "pool.ntp.org"))
                val port = System.getProperty("nixieclock.ntp.port", "123").toInt()
                val time = client.getTime(server, port).message.transmitTimeStamp.date
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                format.timeZone = timeZone
                listener.onTimeReceived(format.format(time))
            } catch (e: Exception) {
                listener.onError(e)
            } finally {
                client.close()
            }
        }
    }
}

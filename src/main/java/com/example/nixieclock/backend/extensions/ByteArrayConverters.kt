/*
 * Helpers for byte payloads: big-endian 32-bit integers, one-byte booleans, and ints stored as
 * unsigned bytes in Kotlin's signed Byte.
 */
package com.example.nixieclock.backend.extensions

/**
 * Needs at least four bytes and reads them most significant first, so 0,0,0x0E,0x8B gives 3723.
 */
fun ByteArray.toInt(): Int {
    val convertedData1 = this[0].fromUnsignedToInt()
    val convertedData2 = this[1].fromUnsignedToInt()
    val convertedData3 = this[2].fromUnsignedToInt()
    val convertedData4 = this[3].fromUnsignedToInt()

    return (convertedData1 shl 24) + (convertedData2 shl 16) + (convertedData3 shl 8) + convertedData4
}

/**
 * toByte keeps only the low eight bits of each shifted value, which yields big-endian bytes.
 */
fun Int.toByteArray() =
    byteArrayOf(
        (this ushr (24)).toByte(),
        ((this ushr (16)) and (0xFFFF)).toByte(),
        ((this ushr (8)) and (0xFFFF)).toByte(),
        ((this) and (0xFFFF)).toByte()
    )

fun ByteArray.toBool(): Boolean {
    return this[0] != 0.toByte()
}

fun Boolean.toByteArray(): ByteArray {
    return byteArrayOf(
        when (this) {
            false -> 0
            true -> 1
        }.toUnsignedByte()
    )
}

/**
 * Clamps to 0..255, then maps 128..255 to the negative byte with the same bits, so 200 becomes
 * -56.
 */
fun Int.toUnsignedByte(): Byte {
    if (this > 0xFF) {
        return 0xFF.toUnsignedByte()
    }
    if (this < 0) {
        return 0x00.toUnsignedByte()
    }
    return when(this > 0x7F) {
        true -> (this - 0x100).toByte()
        false -> this.toByte()
    }
}

/**
 * Inverse of toUnsignedByte: -56 becomes 200, so results lie in 0..255.
 */
fun Byte.fromUnsignedToInt(): Int {
    if (this < 0) {
        return this + 0x100
    }
    return this.toInt()
}

/*
 * Byte-level bitwise operators (complement, AND, XOR), each computed on Int or via inv and
 * narrowed back to Byte.
 */
@file:JvmName("ByteBitOps")

package com.bosch.ebike.app.common.communication.bitops

import kotlin.experimental.inv

operator fun Byte.not(): Byte {
    return this.inv()
}

infix fun Byte.and(other: Byte): Byte {
    return (this.toInt() and other.toInt()).toByte()
}

infix fun Byte.xor(other: Byte): Byte {
    return (this.toInt() xor other.toInt()).toByte()
}

package com.bosch.ebike.app.common.communication.mcsp.segmentation

/**
 * Sequence number arithmetic modulo 64.
 */
class SequenceMath {

    companion object ARITHMETIC {

        /**
         * Modulo-64 addition of sequence numbers.
         */
        fun add(left: Byte, right: Byte = 1): Byte = ((left + right) % 64).toByte()

        /**
         * Difference of two sequence numbers, sign-extended from its low six bits.
         */
        fun signedDifference(left: Byte, right: Byte): Int {
            var delta = left.toInt()
            delta = delta - right
            // Shifting left then arithmetically right by 26 keeps the low six bits and
            // sign-extends bit 5, so 1 - 63 gives 2 and 63 - 1 gives -2.
            delta = delta shl 26
            delta = delta shr 26
            return delta
        }
    }
}

package com.galmetia.utils;

import java.util.Arrays;

class ByteUtils {

    /**
     * Returns a copy of the bytes cut or padded with zeros to the given length.
     */
    static byte[] toLength(byte[] bytes, int length) {
        // E.g. 3 bytes to length 5 gains two zeros; to length 2 the last byte is dropped.
        return Arrays.copyOf(bytes, length);
    }
}

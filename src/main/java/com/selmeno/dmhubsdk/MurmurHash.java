package com.selmeno.dmhubsdk;

class MurmurHash {
    static long hash64(String key) {
        // Bytes use the platform default charset and the seed is fixed, so changing either changes
        // every hash produced.
        final byte[] data = key.getBytes();
        return murmurHash64(data, data.length, -512093083);
    }

    /**
     * 64-bit MurmurHash of the given bytes
     *
     * @param data content to be hashed
     * @param length length of data
     * @param seed hash seed
     * @return hash result
     */
    private static long murmurHash64(final byte[] data, int length, int seed) {
        final long m = 0xc6a4a7935bd1e995L;
        final int r = 47;

        // The seed is masked to its unsigned 32-bit value so a negative seed is not sign-extended.
        // All multiplications wrap mod 2^64.
        long h = (seed & 0xffffffffL) ^ length*m;

        final int length8 = length/8;

        // Whole 8-byte blocks, read little-endian.
        for (int i = 0; i < length8; i++) {
            final int i8 = i*8;
            long k =  ((long)data[i8 + 0] & 0xff) + (((long)data[i8 + 1] & 0xff)<<8)
                + (((long)data[i8 + 2] & 0xff)<<16) + (((long)data[i8 + 3] & 0xff)<<24)
                + (((long)data[i8 + 4] & 0xff)<<32) + (((long)data[i8 + 5] & 0xff)<<40)
                + (((long)data[i8 + 6] & 0xff)<<48) + (((long)data[i8 + 7] & 0xff)<<56);
            k *= m;
            k ^= k >>> r;
            k *= m;
            h ^= k;
            h *= m;
        }

        // Cases fall through to mix the 1 to 7 tail bytes. E.g. 13 bytes give one block and a tail
        // of 5 starting at index 8 (13 & ~7). The multiply runs only when a tail exists.
        switch (length%8) {
            case 7: h ^= (long)(data[(length&~7) + 6] & 0xff) << 48;
            case 6: h ^= (long)(data[(length&~7) + 5] & 0xff) << 40;
            case 5: h ^= (long)(data[(length&~7) + 4] & 0xff) << 32;
            case 4: h ^= (long)(data[(length&~7) + 3] & 0xff) << 24;
            case 3: h ^= (long)(data[(length&~7) + 2] & 0xff) << 16;
            case 2: h ^= (long)(data[(length&~7) + 1] & 0xff) << 8;
            case 1: h ^= (long)(data[length&~7] & 0xff);
                h *= m;
        }

        // Final mixing so every input bit affects every output bit.
        h ^= h >>> r;
        h *= m;
        h ^= h >>> r;

        return h;
    }
}

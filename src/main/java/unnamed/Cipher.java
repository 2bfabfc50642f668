/*
 * TEA block cipher over whole byte arrays: 16-byte keys, 8-byte blocks (32 rounds, big-endian
 * words), each block on its own. encrypt pads with PKCS#5 (1 to 8 bytes, each holding the pad
 * length) and decrypt removes it, so the plaintext comes back exactly. No state is kept between
 * calls, so one instance may serve any number of rows.
 */
package unnamed;

public final class Cipher {
    private static final int DELTA = 0x9E3779B9;

    public byte[] encrypt(byte[] data, byte[] key) {
        int pad = 8 - data.length % 8;
        byte[] bs = new byte[data.length + pad];
        System.arraycopy(data, 0, bs, 0, data.length);
        for (int i = data.length; i < bs.length; i++) {
            bs[i] = (byte) pad;
        }
        for (int i = 0; i < bs.length; i += 8) {
            Cipher.crypt(bs, i, key, true);
        }
        return bs;
    }

    public byte[] decrypt(byte[] data, byte[] key) {
        byte[] bs = new byte[data.length];
        System.arraycopy(data, 0, bs, 0, data.length);
        for (int i = 0; i < bs.length; i += 8) {
            Cipher.crypt(bs, i, key, false);
        }
        byte[] plain = new byte[bs.length - bs[bs.length - 1]];
        System.arraycopy(bs, 0, plain, 0, plain.length);
        return plain;
    }

    /** Encrypts or decrypts the 8-byte block at off in place. */
    private static void crypt(byte[] bs, int off, byte[] key, boolean encrypt) {
        int v0 = Cipher.getInt(bs, off);
        int v1 = Cipher.getInt(bs, off + 4);
        int k0 = Cipher.getInt(key, 0);
        int k1 = Cipher.getInt(key, 4);
        int k2 = Cipher.getInt(key, 8);
        int k3 = Cipher.getInt(key, 12);
        int sum = encrypt ? 0 : DELTA << 5;
        for (int i = 0; i < 32; i++) {
            if (encrypt) {
                sum += DELTA;
                v0 += ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
                v1 += ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
            } else {
                v1 -= ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
                v0 -= ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
                sum -= DELTA;
            }
        }
        Cipher.putInt(bs, off, v0);
        Cipher.putInt(bs, off + 4, v1);
    }

    private static int getInt(byte[] bs, int off) {
        return ((bs[off] & 0xFF) << 24) | ((bs[off + 1] & 0xFF) << 16)
                | ((bs[off + 2] & 0xFF) << 8) | (bs[off + 3] & 0xFF);
    }

    private static void putInt(byte[] bs, int off, int v) {
        bs[off] = (byte) (v >>> 24);
        bs[off + 1] = (byte) (v >>> 16);
        bs[off + 2] = (byte) (v >>> 8);
        bs[off + 3] = (byte) v;
    }
}

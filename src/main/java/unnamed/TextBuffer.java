/*
 * Holds characters in a byte array. Nonzero storage encodings use one byte per char, with codes
 * above 127 mapped through CharCodec; encoding 0 uses two big-endian bytes per char. The
 * encoding's high bit marks a buffer as editable: only append and appendText check it, and only
 * the (int, int) constructor sets it. substitute expands backslash escapes into a new buffer, and
 * toString converts back to a String.
 */
package unnamed;

public final class TextBuffer {
    byte[] data;
    int offset;
    /**
     * Counted in characters, not bytes.
     */
    short length;
    byte encoding;

    /**
     * Returns the bytes written, sized by the destination encoding alone. A one-byte source going
     * into two-byte storage is widened char by char, high byte first, after decoding codes above
     * 127; 3 chars then take 6 bytes. Matching encodings, or a one-byte source into another
     * nonzero encoding, are copied byte for byte.
     */
    private static int copyChars(byte[] src, int srcOffset, byte[] dst, int dstOffset, short length, int srcEncoding, int dstEncoding) {
        int totalBytes = dstEncoding == 0 ? (length << 1) : length;
        if (srcEncoding != dstEncoding && (srcEncoding != 1 || dstEncoding == 0)) {
            for (int i = srcOffset; i < srcOffset + length; i++) {
                short c;
                if ((c = (short) (src[i] & 0xFF)) > 127) {
                    c = CharCodec.decode(c);
                }
                dst[dstOffset++] = (byte) (c >> 8);
                dst[dstOffset++] = (byte) c;
            }
        } else {
            System.arraycopy(src, srcOffset, dst, dstOffset, totalBytes);
        }
        return totalBytes;
    }

    public TextBuffer() {
    }

    /**
     * Encodes each char through CharCodec into one byte with encoding 1 and no editable bit, so
     * append and appendText leave this buffer unchanged.
     */
    public TextBuffer(String value) {
        this.encoding = 1;
        this.offset = 0;
        this.length = (short) value.length();
        this.data = new byte[this.length];
        for (int i = 0; i < this.length; i++) {
            this.data[i] = (byte) CharCodec.encode((short) value.charAt(i));
        }
    }

    /**
     * -128 is the editable bit alone, giving empty two-byte storage with room for n chars.
     */
    public TextBuffer(int n, int dummy) {
        this.encoding = -128;
        this.data = new byte[n << 1];
        this.offset = 0;
        this.length = 0;
    }

    /**
     * Grows data when offset plus the needed bytes exceeds its size, allocating twice that amount.
     * Offset 0 with 10 two-byte chars needs 20 bytes, so a 16-byte array becomes 40.
     */
    private void reserve(int chars) {
        int bytes = this.offset + ((this.encoding & 127) == 0 ? chars << 1 : chars);
        if (bytes > this.data.length) {
            byte[] grown = new byte[bytes << 1];
            System.arraycopy(this.data, 0, grown, 0, this.data.length);
            this.data = grown;
        }
    }

    private boolean isEditable() {
        if ((this.encoding & 0x80) != 0) {
            return true;
        }
        return false;
    }

    public final TextBuffer append(TextBuffer value) {
        if (!isEditable()) {
            return this;
        }
        byte destStorageEnc = (byte) (this.encoding & 127);
        byte srcStorageEnc = (byte) (value.encoding & 127);
        // Appends only when the encodings match, the source is one-byte encoding 1, or the
        // destination is two-byte. Anything else returns the buffer unchanged.
        if (srcStorageEnc != destStorageEnc && srcStorageEnc != 1 && destStorageEnc != 0) {
            return this;
        }
        reserve(this.length + value.length);
        int dstOffset = this.offset + (destStorageEnc == 0 ? (this.length << 1) : this.length);
        copyChars(value.data, value.offset, this.data, dstOffset, value.length, srcStorageEnc, destStorageEnc);
        this.length = (short) (this.length + value.length);
        return this;
    }

    public final TextBuffer appendText(String value) {
        if (!isEditable()) {
            return this;
        }
        reserve(this.length + value.length());
        int startIdx = this.length;
        // length is raised before the loop, and reserve has already made room, so each char is
        // written straight to its final index.
        this.length = (short) (this.length + value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int idx = startIdx + i;
            if (isEditable()) {
                byte storageEnc = (byte) (this.encoding & 127);
                short code;
                // Only one-byte storage maps codes above 127 through CharCodec; two-byte storage
                // keeps the raw char code, high byte first.
                if ((code = (short) c) > 127 && storageEnc != 0) {
                    code = CharCodec.encode(code);
                }
                int pos = this.offset + (storageEnc == 0 ? (idx << 1) : idx);
                if (storageEnc == 0) {
                    this.data[pos++] = (byte) (code >> 8);
                }
                this.data[pos] = (byte) code;

            }
        }
        return this;
    }

    final short charAt(int index) {
        if ((this.encoding & 127) == 0) {
            int i = this.offset + (index << 1);
            return (short) (((this.data[i] & 0xFF) << 8) | (this.data[i + 1] & 0xFF));
        }
        return (short) (this.data[this.offset + index] & 0xFF);
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.length; i++) {
            short c;
            if ((c = charAt(i)) > 127 && (this.encoding & 127) != 0) {
                c = CharCodec.decode(c);
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    public final int getLength() {
        return this.length;
    }

    public final int getEncoding() {
        return this.encoding & 127;
    }

    /**
     * Returns a new non-editable buffer with arg as the only argument, so only the escape digit 0
     * selects it. The result keeps this buffer's storage encoding, since arg always has encoding
     * 1.
     */
    public final TextBuffer substitute(String arg) {
        TextBuffer[] args = {new TextBuffer(arg)};
        byte storeEnc = (byte) (this.encoding & 127);
        TextBuffer result;
        (result = new TextBuffer()).encoding = storeEnc;
        result.offset = 0;
        int extraLen = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                // Each argument is counted as replacing a two-char escape, hence its length minus
                // 2, clamped at 0 below.
                extraLen += args[i].length - 2;
                byte argEnc = (byte) (args[i].encoding & 127);
                if (argEnc != result.encoding && argEnc != 1) {
                    result.encoding = 0;
                }
            }
        }
        boolean isUnicode = result.encoding == 0;
        if (extraLen < 0) {
            extraLen = 0;
        }
        // Addition binds before the shift, so the size is length plus extraLen in chars. A 6-char
        // template "Hi \0!" with arg "Bob" gives 7 bytes, exactly "Hi Bob!".
        result.data = new byte[this.length + extraLen << (isUnicode ? 1 : 0)];
        int ridx = 0;
        int start = 0;
        byte twoByte = (byte) (storeEnc == 0 ? 1 : 0);
        for (int j = 0; j < this.length; j++) {
            short c = twoByte != 0
                    ? (short) (((this.data[(this.offset + j) << 1] & 0xFF) << 8) | (this.data[((this.offset + j) << 1) + 1] & 0xFF))
                    : (short) (this.data[this.offset + j] & 0xFF);
            // Backslash sequences: a doubled backslash keeps one, a following '0'..'Z' inserts that argument (kept as written when there is none)
            if (c == 92) {
                short numChars;
                // Flushes the literal run from start up to the backslash, first growing
                // result.data to exactly the needed size if the estimate was too small.
                int totalBytes = ridx + ((numChars = (short) (j - start)) << (isUnicode ? 1 : 0));
                if (totalBytes > result.data.length) {
                    byte[] tmp = new byte[ridx + (numChars << (isUnicode ? 1 : 0))];
                    System.arraycopy(result.data, 0, tmp, 0, ridx);
                    result.data = tmp;
                }
                ridx += copyChars(this.data, this.offset + (start << (twoByte != 0 ? 1 : 0)),
                        result.data, ridx, numChars, storeEnc, result.encoding);
                // start now points at the backslash and j at the char after it, so an unrecognized
                // escape is later flushed with its backslash intact.
                start = j++;
                // A trailing backslash ends the loop and is copied by the final flush.
                if (j >= this.length) {
                    continue;
                }
                if (twoByte != 0) {
                    c = (short) (((this.data[(this.offset + j) << 1] & 0xFF) << 8)
                            | (this.data[((this.offset + j) << 1) + 1] & 0xFF));
                } else {
                    c = (short) (this.data[this.offset + j] & 0xFF);
                }
                if (c == 92) {
                    // The second backslash starts the next literal run, and the loop step moves
                    // past it so it is not read as a new escape.
                    start = j;
                } else {
                    if (c < 48 || c > 90 || c - 48 >= args.length) {
                        continue;
                    }
                    int argIdx = c - 48;

                    int argTotalBytes = ridx
                            + (args[argIdx].length << (isUnicode ? 1 : 0));
                    if (argTotalBytes > result.data.length) {

                        byte[] tmp = new byte[ridx
                                + (args[argIdx].length << (isUnicode ? 1 : 0))];
                        System.arraycopy(result.data, 0, tmp, 0, ridx);
                        result.data = tmp;
                    }

                    ridx += copyChars(args[argIdx].data, args[argIdx].offset, result.data, ridx, args[argIdx].length,
                            (byte) (args[argIdx].encoding & 127), result.encoding);
                    start = j + 1;
                }
            }
        }
        short numChars;
        int totalBytes = ridx + ((numChars = (short) (this.length - start)) << (isUnicode ? 1 : 0));
        if (totalBytes > result.data.length) {
            byte[] tmp = new byte[ridx + (numChars << (isUnicode ? 1 : 0))];
            System.arraycopy(result.data, 0, tmp, 0, ridx);
            result.data = tmp;
        }
        int resultBytes;
        // Trims data to the bytes actually written when escapes made the result shorter than
        // estimated, so the array holds exactly the copied bytes.
        if ((resultBytes = ridx + copyChars(this.data, this.offset + (start << (twoByte != 0 ? 1 : 0)),
                result.data, ridx, numChars, storeEnc, result.encoding)) < result.data.length) {
            byte[] tmp = new byte[resultBytes];
            System.arraycopy(result.data, 0, tmp, 0, resultBytes);
            result.data = tmp;
        }
        // length counts chars, so the byte count is halved for two-byte results.
        result.length = (short) (resultBytes >> (isUnicode ? 1 : 0));
        return result;
    }
}

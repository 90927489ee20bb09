package unnamed;

public final class TextBuffer {
    byte[] data;
    int offset;
    short length;
    byte encoding;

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

    public TextBuffer(String value) {
        this.encoding = (byte) 1;
        this.offset = 0;
        this.length = (short) value.length();
        this.data = new byte[this.length];
        for (int i = 0; i < this.length; i++) {
            this.data[i] = (byte) CharCodec.encode((short) value.charAt(i));
        }
    }

    public TextBuffer(int n, int dummy) {
        this.encoding = (byte) -128;
        this.data = new byte[n << 1];
        this.offset = 0;
        this.length = 0;
    }

    private void reserve(int chars) {
        int bytes = this.offset + ((this.encoding & 127) == 0 ? chars << 1 : chars);
        if (bytes > this.data.length) {
            byte[] grown = new byte[bytes << 1];
            System.arraycopy(this.data, 0, grown, 0, this.data.length);
            this.data = grown;
        }
    }

    private boolean isReadOnly() {
        if ((this.encoding & 0x80) != 0) {
            return true;
        }
        return false;
    }

    public final TextBuffer append(TextBuffer value) {
        if (!isReadOnly()) {
            return this;
        }
        Object obj = null;
        byte destStorageEnc = (byte) (this.encoding & 127);
        byte srcStorageEnc = (byte) (value.encoding & 127);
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
        if (!isReadOnly()) {
            return this;
        }
        reserve(this.length + value.length());
        int startIdx = this.length;
        this.length = (short) (this.length + value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int idx = startIdx + i;
            if (isReadOnly()) {
                Object obj = null;
                byte storageEnc = (byte) (this.encoding & 127);
                short code;
                if ((code = (short) c) > 127 && storageEnc != 0) {
                    code = CharCodec.encode(code);
                }
                int offset = this.offset + (storageEnc == 0 ? (idx << 1) : idx);
                if (storageEnc == 0) {
                    this.data[offset++] = (byte) (code >> 8);
                }
                this.data[offset] = (byte) code;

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

    public final TextBuffer substitute(String args) {
        TextBuffer[] argsTB = {new TextBuffer(args)};
        TextBuffer buffer = this;
        byte storeEnc = (byte) (this.encoding & 127);
        TextBuffer result;
        (result = new TextBuffer()).encoding = storeEnc;
        result.offset = 0;
        int extraLen = 0;
        for (int i = 0; i < argsTB.length; i++) {
            if (argsTB[i] != null) {
                TextBuffer argText = argsTB[i];
                Object obj = null;
                extraLen += argText.length - 2;
                byte argEnc = (byte) (argsTB[i].encoding & 127);
                if (argEnc != result.encoding && argEnc != 1) {
                    result.encoding = 0;
                }
            }
        }
        boolean isUnicode = result.encoding == 0;
        if (extraLen < 0) {
            extraLen = 0;
        }
        result.data = new byte[buffer.length + extraLen << (isUnicode ? 1 : 0)];
        int ridx = 0;
        int start = 0;
        byte bufferEnc = (byte) (storeEnc == 0 ? 1 : 0);
        for (int j = 0; j < buffer.length; j++) {
            short c = bufferEnc != 0
                    ? (short) (((buffer.data[(buffer.offset + j) << 1] & 0xFF) << 8) | (buffer.data[((buffer.offset + j) << 1) + 1] & 0xFF))
                    : (short) (buffer.data[buffer.offset + j] & 0xFF);
            // Backslash sequences: a doubled backslash keeps one, a following '0'..'Z' inserts that argument (kept as written when there is none)
            if (c == 92) {
                short numBytes;
                int totalBytes = ridx + ((numBytes = (short) (j - start)) << (isUnicode ? 1 : 0));
                if (totalBytes > result.data.length) {
                    byte[] tmp = new byte[ridx + (numBytes << (isUnicode ? 1 : 0))];
                    System.arraycopy(result.data, 0, tmp, 0, ridx);
                    result.data = tmp;
                }
                ridx += copyChars(buffer.data, buffer.offset + (start << (bufferEnc != 0 ? 1 : 0)),
                        result.data, ridx, numBytes, storeEnc, result.encoding);
                start = j++;
                if (j >= buffer.length) {
                    continue;
                }
                if (bufferEnc != 0) {
                    c = (short) (((buffer.data[(buffer.offset + j) << 1] & 0xFF) << 8)
                            | (buffer.data[((buffer.offset + j) << 1) + 1] & 0xFF));
                } else {
                    c = (short) (buffer.data[buffer.offset + j] & 0xFF);
                }
                if (c == 92) {
                    start = j;
                } else {
                    if (c < 48 || c > 90 || c - 48 >= argsTB.length) {
                        continue;
                    }
                    int argIdx = c - 48;

                    int argTotalBytes = ridx
                            + ((argsTB[argIdx]).length << (isUnicode ? 1 : 0));
                    if (argTotalBytes > result.data.length) {

                        byte[] tmp = new byte[ridx
                                + ((argsTB[argIdx]).length << (isUnicode ? 1 : 0))];
                        System.arraycopy(result.data, 0, tmp, 0, ridx);
                        result.data = tmp;
                    }

                    ridx += copyChars((argsTB[argIdx]).data, (argsTB[argIdx]).offset, result.data, ridx, (argsTB[argIdx]).length,
                            (byte) ((argsTB[argIdx]).encoding & 127), result.encoding);
                    start = j + 1;
                }
            }
        }
        short numBytes;
        int totalBytes = ridx + ((numBytes = (short) (buffer.length - start)) << (isUnicode ? 1 : 0));
        if (totalBytes > result.data.length) {
            byte[] tmp = new byte[ridx + (numBytes << (isUnicode ? 1 : 0))];
            System.arraycopy(result.data, 0, tmp, 0, ridx);
            result.data = tmp;
        }
        int resultBytes;
        if ((resultBytes = ridx + copyChars(buffer.data, buffer.offset + (start << (bufferEnc != 0 ? 1 : 0)),
                result.data, ridx, numBytes, storeEnc, result.encoding)) < result.data.length) {
            byte[] tmp = new byte[resultBytes];
            System.arraycopy(result.data, 0, tmp, 0, resultBytes);
            result.data = tmp;
        }
        result.length = (short) (resultBytes >> (isUnicode ? 1 : 0));
        return result;
    }
}

// Stand-in for the maker's library class of this name, written from its callers:
// a hex dump for debug text, 16 bytes a line.
package com.ibm.misc;

import java.util.HexFormat;

public class HexDumpEncoder {

    public String encode(byte[] buffer) {
        HexFormat hex = HexFormat.ofDelimiter(" ");
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < buffer.length; offset += 16) {
            if (offset > 0) {
                dump.append('\n');
            }
            dump.append(String.format("%04X: ", offset))
                .append(hex.formatHex(buffer, offset, Math.min(offset + 16, buffer.length)));
        }
        return dump.toString();
    }

    public String encodeBuffer(byte[] buffer) {
        return encode(buffer) + '\n';
    }
}

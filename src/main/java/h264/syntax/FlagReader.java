/*
 * Reads one flag bit from a CAVLCReader, labelling it by plain concatenation, so "a", 2, "b" gives
 * "a2b".
 */
package h264.syntax;

import com.googlecode.mp4parser.h264.read.CAVLCReader;

import java.io.IOException;

public final class FlagReader {

    public static boolean readFlag(String prefixName, int index, String suffixName, CAVLCReader reader) throws IOException {
        return  reader.readBool(prefixName + index + suffixName);
    }
}

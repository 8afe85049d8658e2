/*
 * Reads one unsigned Exp-Golomb value from a CAVLCReader, labelled by concatenating prefix, index
 * and suffix.
 */
package h264.syntax;

import com.googlecode.mp4parser.h264.read.CAVLCReader;

import java.io.IOException;

public final class UnsignedReader {

    public static int readUnsigned(String prefixName, int index, String suffixName, CAVLCReader reader) throws IOException {
        return  reader.readUE(prefixName + index + suffixName);
    }
}

package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for SiliCompressor (com.iceteck.silicompressorr), which no registry serves; no served
 * package compresses video either, so compressVideo copies the video unchanged into the destination
 * folder under its own file name and returns the path it wrote.
 */
public class SiliCompressor {

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    public String compressVideo(String videoFilePath, String destinationDir) throws IOException {
        File source = new File(videoFilePath);
        File destination = new File(destinationDir, source.getName());
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return destination.getPath();
    }
}

/*
 * Reads editor outputs back with JavaCV's FFmpegFrameGrabber: pixel colours frame by frame, a
 * colour check on the first frame, the corner that holds the red marker, and the sound's length
 * counted from its samples. colours is the base that assertColour and marker build on. Each helper
 * opens and releases its own grabber, so calls are independent and can come in any order.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the tests read of an editor's output with JavaCV. */
final class Output {

    private Output() {
    }

    /** The [blue, green, red] of each frame at a point given as shares of width and height. */
    static List<int[]> colours(File video, double x, double y) throws Exception {
        List<int[]> colours = new ArrayList<int[]>();
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        grabber.start();
        Frame frame;
        while ((frame = grabber.grabImage()) != null) {
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            // The offset assumes 3 bytes a pixel in rows of imageStride bytes, with shares
            // truncated to whole pixels; for 160×120 at (0.75, 0.75) it is row 90, byte 360 of
            // that row.
            int at = (int) (y * frame.imageHeight) * frame.imageStride + (int) (x * frame.imageWidth) * 3;
            // Masking with 0xff turns Java's signed bytes into levels from 0 to 255.
            colours.add(new int[]{pixels.get(at) & 0xff, pixels.get(at + 1) & 0xff, pixels.get(at + 2) & 0xff});
        }
        grabber.stop();
        grabber.release();
        return colours;
    }

    /** Checks the [blue, green, red] of the first frame at a point, give or take 10. */
    static void assertColour(int[] bgr, File video, double x, double y) throws Exception {
        // Only the first frame is checked, and each channel may be off by up to 10 to allow for
        // compression.
        int[] found = colours(video, x, y).get(0);
        for (int i = 0; i < 3; i++) {
            if (Math.abs(found[i] - bgr[i]) > 10) {
                throw new AssertionError("at " + x + "," + y + " expected " + Arrays.toString(bgr) + " but was " + Arrays.toString(found));
            }
        }
    }

    /** The corner of the first frame that holds TestMedia's red marker: "top-left", "top-right" … */
    static String marker(File video) throws Exception {
        String[] corners = {"top-left", "top-right", "bottom-left", "bottom-right"};
        for (int i = 0; i < 4; i++) {
            // i walks the corners in the array's order: even i reads x 0.1, odd i reads x 0.9, and
            // i below 2 reads y 0.1; so i = 3 reads (0.9, 0.9), bottom-right.
            int[] bgr = colours(video, i % 2 == 0 ? 0.1 : 0.9, i < 2 ? 0.1 : 0.9).get(0);
            // Red means a red level above 200 with green below 60, and blue is not checked; the
            // first corner that matches wins, and "none" comes back if none does.
            if (bgr[2] > 200 && bgr[1] < 60) {
                return corners[i];
            }
        }
        return "none";
    }

    /** The length of the audio stream in ms, from the samples it holds. */
    static long audioMs(File video) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        grabber.start();
        long samples = 0;
        Frame frame;
        while ((frame = grabber.grabSamples()) != null) {
            // Interleaved sound has one buffer holding every channel's values, so its limit is
            // divided by the channel count, while planar sound has one buffer per channel; one
            // stereo buffer of 2048 values adds 1024.
            samples += ((Buffer) frame.samples[0]).limit() / (frame.samples.length > 1 ? 1 : frame.audioChannels);
        }
        // A sample rate of 0 gives 0 ms instead of dividing by zero; 44100 samples at 44100 Hz
        // give 1000 ms.
        long ms = grabber.getSampleRate() > 0 ? samples * 1000 / grabber.getSampleRate() : 0;
        grabber.stop();
        grabber.release();
        return ms;
    }
}

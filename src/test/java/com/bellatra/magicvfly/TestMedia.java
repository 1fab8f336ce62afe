/*
 * Generates the media the tests feed to the app and reads facts about the files back. clip writes
 * an MP4 with MPEG-4 video at 25 fps and, if asked, an AAC tone recorded alongside each frame. The
 * tone helpers write audio only, in MP3 or an MP4 container depending on the file name. sine
 * builds the interleaved stereo samples that both writers use. probe opens a file with a grabber
 * and returns its length, size and channel count.
 */
package com.bellatra.magicvfly;

import android.os.Environment;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Clips for the tests, made with JavaCV. Each frame is grey, brightening with time (frame i has
 * level 10 + 4i, capped at 250), with a red square in its top-left quarter; the sound is a
 * 440 Hz tone, stereo at 44.1 kHz.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /** A clip under external storage's Movies folder. */
    public static File clip(String name, int width, int height, double seconds, boolean withSound) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        File file = new File(dir, name);
        int fps = 25;
        // Without sound the recorder is given 0 audio channels, so the file has picture only.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, withSound ? 2 : 0);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setVideoBitrate(800000);
        recorder.setFrameRate(fps);
        if (withSound) {
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(44100);
        }
        recorder.start();
        // Frames are seconds × 25, rounded: 2 s gives 50.
        int frames = (int) Math.round(seconds * fps);
        // 44100 / 25 is exactly 1764, so each frame gets the same share of sound and the audio
        // keeps pace with the picture.
        int samplesPerFrame = 44100 / fps;
        for (int i = 0; i < frames; i++) {
            Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            // The grey level reaches its 250 cap at frame 60 (10 + 4 × 60) and stays there.
            int level = Math.min(250, 10 + 4 * i);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The marker is the top-left quarter in each dimension; for 160×120 that is x
                    // < 40 and y < 30.
                    boolean marker = x < width / 4 && y < height / 4;
                    int at = y * frame.imageStride + x * 3;
                    // Bytes go in blue, green, red order, so the marker gets blue 0, green 0 and
                    // red 255, which is red.
                    pixels.put(at, (byte) (marker ? 0 : level));
                    pixels.put(at + 1, (byte) (marker ? 0 : level));
                    pixels.put(at + 2, (byte) (marker ? 255 : level));
                }
            }
            recorder.record(frame);
            if (withSound) {
                // Starting the sine at sample i × 1764 keeps the tone's phase continuous from one
                // frame to the next.
                recorder.recordSamples(44100, 2, sine(440, i * samplesPerFrame, samplesPerFrame));
            }
        }
        recorder.stop();
        recorder.release();
        return file;
    }

    /** An audio-only file (the tone) under external storage's Music folder. */
    public static File tone(String name, double seconds) throws Exception {
        return tone(name, seconds, 440);
    }

    /** An audio-only file under external storage's Music folder, a tone of the given frequency. */
    public static File tone(String name, double seconds, double hz) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, name);
        // Creates an audio-only recorder with 2 channels.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 2);
        recorder.setFormat(name.endsWith(".mp3") ? "mp3" : "mp4");
        recorder.setAudioCodec(name.endsWith(".mp3") ? avcodec.AV_CODEC_ID_MP3 : avcodec.AV_CODEC_ID_AAC);
        recorder.setSampleRate(44100);
        recorder.start();
        // The whole tone is written in one call; for example, 6 s gives 264600 samples per
        // channel.
        recorder.recordSamples(44100, 2, sine(hz, 0, (int) (seconds * 44100)));
        recorder.stop();
        recorder.release();
        return file;
    }

    /** Stereo 44.1 kHz samples of a sine at hz, from sample first on. */
    private static ShortBuffer sine(double hz, int first, int count) {
        // There are two shorts per sample, left then right, and both carry the same value.
        ShortBuffer samples = ShortBuffer.allocate(count * 2);
        for (int s = 0; s < count; s++) {
            // The amplitude of 8000 is well inside the 16-bit range of ±32767.
            short v = (short) (8000 * Math.sin(2 * Math.PI * hz * (first + s) / 44100.0));
            samples.put(v).put(v);
        }
        // flip sets the limit to what was written and rewinds the position to 0, so the recorder
        // reads from the start.
        samples.flip();
        return samples;
    }

    /** What a grabber reads of a file: [length in ms, width, height, audio channels]. */
    public static long[] probe(File file) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.start();
        // getLengthInTime is in microseconds; dividing by 1000 gives milliseconds.
        long[] info = {grabber.getLengthInTime() / 1000, grabber.getImageWidth(), grabber.getImageHeight(),
                grabber.getAudioChannels()};
        grabber.stop();
        grabber.release();
        return info;
    }
}

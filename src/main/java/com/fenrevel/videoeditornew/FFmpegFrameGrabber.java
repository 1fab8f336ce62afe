/*
 * Wraps each grab of the JavaCV grabber and rewrites only the sound frames' sample rate, reading
 * the static speed afresh at every frame.
 */
package com.fenrevel.videoeditornew;

import com.bellatra.magicvfly.services.ServiceVideoSlowFast;

import org.bytedeco.javacv.Frame;

/**
 * JavaCV's grabber whose sound is retimed by ServiceVideoSlowFast.speed: each audio frame is
 * handed on with its sample rate divided by the slow-down factor (negative speed) or multiplied
 * by the speed-up factor (positive speed), so a recorder at the original rate stretches or
 * shrinks the sound to the length of the retimed video.
 */
public class FFmpegFrameGrabber extends org.bytedeco.javacv.FFmpegFrameGrabber {

    public FFmpegFrameGrabber(String filename) {
        super(filename);
    }

    @Override
    public Frame grabFrame() throws org.bytedeco.javacv.FrameGrabber.Exception {
        Frame frame = super.grabFrame();
        double speed = ServiceVideoSlowFast.speed;
        // Picture frames have no samples and pass unchanged, and so does every frame when speed is
        // 0. Speed -2 turns 44100 Hz into 22050, and speed 1.5 turns it into 66150.
        if (frame != null && frame.samples != null && speed != 0) {
            frame.sampleRate = (int) Math.round(speed < 0 ? frame.sampleRate / -speed : frame.sampleRate * speed);
        }
        return frame;
    }
}

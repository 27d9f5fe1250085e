/*
 * Stand-in for a sound card, for the game on a machine without one (such as this one), where the
 * MIDI synthesizer behind MMAPI could not open a line. The line takes the samples at the rate they
 * would play and drops them.
 */
package soundcard;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registers a mixer whose output lines accept audio and discard it, with write sleeping for as
 * long as the samples would take to play.
 */
public final class SilentMixer extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "a sound card stand-in", "1") { };
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return new Card();
    }

    /** The sound card: it has only output lines. */
    static final class Card extends NoControls implements Mixer {

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo();
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return getTargetLineInfo();
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == SourceDataLine.class;
        }

        /**
         * Gives a Silent line for any info, even one that isLineSupported rejects, where a real
         * Mixer throws IllegalArgumentException.
         */
        public Line getLine(Line.Info info) {
            return new Silent();
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }
    }

    /** A line that plays nothing, in real time. */
    static final class Silent extends NoControls implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private boolean open;
        private boolean running;
        private long frames;

        public void open(AudioFormat format, int bufferSize) {
            open(format);
        }

        public void open(AudioFormat format) {
            this.format = format;
            open = true;
        }

        public void open() {
            open = true;
        }

        /**
         * Unlike a real line, which blocks only while its buffer is full, this always sleeps for
         * the whole write: 17640 bytes of 4-byte frames at 44100 Hz are 4410 frames, or 100 ms.
         */
        public int write(byte[] data, int offset, int length) {
            int count = length / format.getFrameSize();
            frames += count;
            try {
                Thread.sleep((long) (1000L * count / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return (int) format.getFrameRate() * format.getFrameSize() / 10;
        }

        public int available() {
            return getBufferSize();
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return 0;
        }

        public Line.Info getLineInfo() {
            return LINE;
        }

        public void close() {
            open = false;
            running = false;
        }

        public boolean isOpen() {
            return open;
        }
    }

    /** What both lines share: no controls and no listeners. */
    abstract static class NoControls {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException(String.valueOf(control));
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }
}

/*
 * Stand-in for the handset's sound device (MicroEmulator's own Manager gives no player for
 * audio/AMR, and its MIDI player closes itself at the end of the media). It goes ahead of
 * microemu-midp on the run and test classpath. Players follow the MIDP 2.0 player states and
 * play for the length that the data gives, with no audio output.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Manager {

    // Bytes of speech data after the header byte of an AMR-NB frame, by frame type; each frame is
    // 20 ms.
    private static final int[] AMR_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return new SilentPlayer(type, lengthMillis(out.toByteArray()));
    }

    static long lengthMillis(byte[] data) throws MediaException {
        String magic = new String(data, 0, Math.min(6, data.length));
        try {
            if (magic.startsWith("MThd")) {
                return MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength() / 1000;
            }
            if (magic.startsWith("RIFF")) {
                AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
                AudioFormat format = audio.getFormat();
                return (long) (audio.getFrameLength() * 1000 / format.getFrameRate());
            }
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        if (magic.equals("#!AMR\n")) {
            long frames = 0;
            for (int pos = 6; pos < data.length; pos += 1 + AMR_FRAME_BYTES[data[pos] >> 3 & 15]) {
                frames++;
            }
            return frames * 20;
        }
        throw new MediaException("unsupported media");
    }
}

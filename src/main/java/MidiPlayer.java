/*
 * Plays one of five MIDI tracks that are read fully into memory at construction, and vibrates for
 * track -1. play and requestStop only set pending flags. update must be called regularly; it
 * applies a pending stop and then a pending play, so the player is created and closed on the
 * thread that calls update. The byte arrays are static and shared, while the single Player belongs
 * to the instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    public Player player;
    private String[] trackPaths = { "/MENU.mid", "/quiz4.mid", "/ACIERTO.mid", "/WRONG.mid", "/puzzle.mid" };
    /**
     * Indexed like trackPaths and reloaded by each new instance.
     */
    public static byte[][] trackData;
    public static int trackCount;
    private boolean pendingPlay;
    private int pendingTrack;
    public boolean loop;
    private boolean pendingStop;

    public MidiPlayer() {
        reset();
    }

    private void reset() {
        pendingPlay = false;
        trackCount = trackPaths.length;
        loadTracks();
    }

    /**
     * A missing resource or a read error stops the loop, leaving that track and every later one
     * null; createPlayer then catches the failure for those tracks and no sound plays.
     */
    private void loadTracks() {
		trackData = new byte[trackCount][];
		try {
			for (int index = 0; index < trackCount; index++) {
				InputStream inputStream=this.getClass().getResourceAsStream(trackPaths[index]);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				byte[] bs = new byte[40];
				// Copies the resource in 40-byte reads until the end of the stream.
				for (int bytesRead = 0; bytesRead != -1;) {
					Thread.yield();
					for (int clearIndex = 0; clearIndex < 40; clearIndex++) {
						bs[clearIndex] = (byte) 0;
					}
					bytesRead = inputStream.read(bs, 0, 40);
					if (bytesRead == -1) {
						break;
					}
					byteArrayOutputStream.write(bs, 0, bytesRead);
				}
				trackData[index] = byteArrayOutputStream.toByteArray();
				inputStream.close();
			}
		} catch (Exception exception) {}
	}

    public final void update() {
        // The stop runs before the play, so a stop and a play requested in the same frame still
        // end with the new track playing.
        if (pendingStop) {
            closePlayer();
            pendingStop = false;
        }
        if (pendingPlay) {
            pendingPlay = false;
            startPlayer(pendingTrack);
        }
    }
    
    private void createPlayer(int track) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(trackData[track]);
            // Each call wraps the stored bytes in a new stream, so a track can be started any
            // number of times.
            player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
			player.realize();
            // Yields once if realize has not reached REALIZED; it does not wait for that state.
            if (player.getState() != Player.REALIZED) {
                Thread.yield();
            }
            byteArrayInputStream.close();
        } catch (Exception exception) {}
    }

    public final void play(int track) {
        play(track, false);
    }

    public final void play(int track, boolean loopFlag) {
        // Only -1 is handled at once, as a vibration; any other value, even one out of range, is
        // deferred and checked in startPlayer.
        if (track != -1) {
            pendingPlay = true;
            this.pendingTrack = track;
            this.loop = loopFlag;
            return;
        }
        vibrate(track);
    }

    private static void vibrate(int track) {
        if (GameCanvas.m_bVibrationON && track == -1) {
            // Vibrates for 700 ms, and only when vibration is enabled.
            Display.getDisplay(MlearningMidlet.myMIDlet).vibrate(700);
        }
    }

    public final void requestStop() {
        pendingStop = true;
    }

    private void startPlayer(int track) {
        // With music off or an out-of-range index, the current player keeps playing.
        if (GameCanvas.m_bMusicON && track >= 0 && track < trackCount) {
            try {
                if (player != null) {
                    closePlayer();
                }
                createPlayer(track);
                if (player != null) {
                    // Track 0 always loops without end; the loop flag applies to one start only
                    // and is cleared here.
                    if (track == 0 || loop) {
                        loop = false;
                        player.setLoopCount(-1);
                    }
                    if (player.getState() != Player.PREFETCHED) {
						player.prefetch();
                    }
                    player.start();
                }
            } catch (Exception exception) {}
        }
    }

    /**
     * Walks the player down through STARTED, PREFETCHED, and REALIZED or UNREALIZED to close.
     * The field is always nulled, even on failure.
     */
    public final void closePlayer() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                    if (player.getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                    if (player.getState() != Player.REALIZED) {
                        Thread.yield();
                    }
                }
                if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
                    player.close();
                    if (player.getState() != Player.CLOSED) {
                        Thread.yield();
                    }
                }
            } catch (Exception exception) {
				// Falls back to a direct close after any failed state change; the finally block
				// still drops the reference.
				if (player != null) {
					player.close();
				}
            } finally {
                if (player != null) {
                    player = null;
                }
            }
        }
    }
}

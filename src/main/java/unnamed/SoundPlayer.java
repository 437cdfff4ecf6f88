/*
 * Plays one MIDI resource at a time through a single static Player. playSound releases the
 * previous player before creating a new one, release closes and clears it, and stop and resume
 * pause and restart the current one; with no player these calls do nothing. A SoundPlayer instance
 * is created lazily only to act as the player listener, and its playerUpdate ignores events.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer
implements PlayerListener {
    private static Player player = null;
    private static PlayerListener listener;

    public final void playerUpdate(Player updatedPlayer, String event, Object eventData) {
    }

    public static void playSound(int soundId, int loopCount) {
        SoundPlayer.release();
        try {
            // Plays "/<soundId>.mid" with loop count loopCount. MMAPI rejects a loop count of 0, and
            // any failure is only printed.
            player = Manager.createPlayer("".getClass().getResourceAsStream(new StringBuffer().append("/").append(soundId).append(".mid").toString()), "audio/midi");
            if (listener == null) {
                listener = new SoundPlayer();
            }
            player.addPlayerListener(listener);
            player.setLoopCount(loopCount);
            player.start();
            player.getControl("VolumeControl");
            return;
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("sound id:").append(soundId).append(exception.toString()).toString());
            return;
        }
    }

    /**
     * Removes the listener before closing, then nulls the field so that later stop, resume or
     * release calls do nothing.
     */
    public static void release() {
        try {
            if (player != null) {
                player.removePlayerListener(listener);
                player.close();
                player = null;
                System.gc();
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Errors while pausing or restarting are swallowed.
     */
    public static void stop() {
        try {
            if (player != null) {
                player.stop();
            }
            return;
        }
        catch (Exception exception) {}
    }

    public static void resume() {
        try {
            if (player != null) {
                player.start();
            }
            return;
        }
        catch (Exception exception) {}
    }
}

/*
 * Stand-in for a handset's media player, made by the stand-in Manager: it moves through the MIDP
 * 2.0 player states and plays for the media's length without sound. At the end of the media it
 * goes back to PREFETCHED and reports END_OF_MEDIA; the next start plays from the beginning.
 */
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

final class SilentPlayer implements Player {

    private static final Timer CLOCK = new Timer("silent-player", true);

    private final String contentType;
    private final long lengthMillis;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long positionMillis;
    private long startedAt;
    private TimerTask ending;

    SilentPlayer(String contentType, long lengthMillis) {
        this.contentType = contentType;
        this.lengthMillis = lengthMillis;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        ending = new TimerTask() {
            public void run() {
                endOfMedia(this);
            }
        };
        CLOCK.schedule(ending, lengthMillis - positionMillis);
        notifyListeners(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    private void endOfMedia(TimerTask task) {
        synchronized (this) {
            if (ending != task) {
                return;
            }
            ending = null;
            positionMillis = 0;
            state = PREFETCHED;
        }
        notifyListeners(PlayerListener.END_OF_MEDIA, new Long(lengthMillis * 1000));
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state != STARTED) {
            return;
        }
        positionMillis += System.currentTimeMillis() - startedAt;
        cancelEnding();
        state = PREFETCHED;
        notifyListeners(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    public synchronized void deallocate() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        cancelEnding();
        state = CLOSED;
        notifyListeners(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        positionMillis = Math.max(0, Math.min(now / 1000, lengthMillis));
        startedAt = System.currentTimeMillis();
        return getMediaTime();
    }

    public synchronized long getMediaTime() {
        long played = state == STARTED ? System.currentTimeMillis() - startedAt : 0;
        return Math.min(positionMillis + played, lengthMillis) * 1000;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return lengthMillis * 1000;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * This stub ignores the count and plays once per start. In MIDP, setLoopCount sets how many
     * times the media plays, rejects 0 with IllegalArgumentException, and throws
     * IllegalStateException while the player is STARTED or CLOSED.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[0];
    }

    /**
     * The stub offers no controls and returns null for any type without checking state. A MIDP
     * player throws IllegalStateException here when it is UNREALIZED or CLOSED.
     */
    public Control getControl(String type) {
        return null;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private void cancelEnding() {
        if (ending != null) {
            ending.cancel();
            ending = null;
        }
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}

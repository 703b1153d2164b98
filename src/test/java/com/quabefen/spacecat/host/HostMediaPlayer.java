package com.quabefen.spacecat.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's media player, as the host plays it (registered in robolectric.properties).
 * Robolectric's player plays its events on the main looper and is not safe to call from another
 * thread, but a device's player takes calls from any thread (the game's update timer starts and
 * pauses the engine sound): here the calls the game makes and the playing events take the
 * player's lock in turn. And where a looping sound comes round, Robolectric schedules its next
 * round twice, so the waiting events would double each time round: an event that already waits
 * is not posted again.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    /** Each event the player posts, as it runs here: under the player's lock. */
    private final Map<MediaEvent, MediaEvent> mLockedEvents = new HashMap<>();

    @Implementation
    @Override
    protected synchronized void start() {
        super.start();
    }

    @Implementation
    @Override
    protected synchronized void _pause() {
        super._pause();
    }

    @Implementation
    @Override
    protected synchronized boolean isPlaying() {
        return super.isPlaying();
    }

    @Implementation
    @Override
    protected synchronized void _release() {
        super._release();
    }

    @Override
    public synchronized void postEvent(MediaEvent event) {
        super.postEvent(locked(event));
    }

    @Override
    public synchronized void postEventDelayed(MediaEvent event, long delay) {
        MediaEvent locked = locked(event);
        if (!getHandler().hasMessages(MEDIA_EVENT, locked)) {
            super.postEventDelayed(locked, delay);
        }
    }

    private MediaEvent locked(MediaEvent event) {
        return mLockedEvents.computeIfAbsent(event, e -> (player, shadow) -> {
            synchronized (this) {
                e.run(player, shadow);
            }
        });
    }
}

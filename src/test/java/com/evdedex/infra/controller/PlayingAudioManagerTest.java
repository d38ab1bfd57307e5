/*
 * Checks that PlayingAudioManager stops every other playable when a new one starts. Player logs
 * each stop and removes itself from the manager inside stopPlaying, so each stop also shrinks the
 * manager's list while the manager is stopping the others.
 */
package com.evdedex.infra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayingAudioManagerTest {

    /** Like the voice message row: stopping removes itself from the manager. */
    private static class Player implements AudioPlayable {
        final PlayingAudioManager manager;
        final List<String> log;
        final String name;

        Player(PlayingAudioManager manager, List<String> log, String name) {
            this.manager = manager;
            this.log = log;
            this.name = name;
        }

        @Override
        public void stopPlaying() {
            log.add("stop " + name);
            manager.removePlaying(this);
        }
    }

    @Test
    public void startingOnePlaybackStopsAllOthers() {
        PlayingAudioManager manager = new PlayingAudioManager();
        List<String> log = new ArrayList<>();
        Player a = new Player(manager, log, "a");
        Player b = new Player(manager, log, "b");
        Player c = new Player(manager, log, "c");
        // a and b go straight into the list without addPlayingAndStopOthers, so nothing is stopped
        // yet.
        manager.getMCurrentlyPlayingList().add(a);
        manager.getMCurrentlyPlayingList().add(b);

        manager.addPlayingAndStopOthers(c);

        // Only a and b are stopped, and c is the single entry left in the list.
        assertEquals(2, log.size());
        assertTrue(log.contains("stop a") && log.contains("stop b"));
        assertEquals(1, manager.getMCurrentlyPlayingList().size());
        manager.stopPlaying(c);
        // Stopping c leaves the list empty.
        assertTrue(manager.getMCurrentlyPlayingList().isEmpty());
    }
}

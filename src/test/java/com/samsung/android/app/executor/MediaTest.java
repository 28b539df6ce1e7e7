/*
 * Checks the media rules: 28 play, 29 pause, 30 forward and 31 rewind send key down/up pairs to a
 * session, and 35 and 36 report the song's title and artist. Answers depend on whether a session
 * exists, whether it has metadata or a queue, whether music is active, and the call state. Every
 * session made by Host.mediaSession writes the keys its callback sees into host.mediaKeys, so the
 * order of keys sent is checked as one string.
 */
package com.samsung.android.app.executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Music/Exist uses "Yes" with a capital letter, while the Title and ArtistName answers use
     * "yes".
     */
    private static final String EXIST = "[NLG Home [Music/Exist=Yes], STATE_SUCCESS]";
    private static final String NOT_AVAILABLE = "[NLG Home [Music/Available=no], STATE_SUCCESS]";
    private static final String NOT_CONTROLLABLE = "[NLG Home [Music/Controlable=no], STATE_SUCCESS]";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void mediaKeysReachFirstSession() throws Exception {
        // Two sessions share one key list, so the keys appearing once each shows that only one
        // session received them.
        host.mediaSession("Song", "Artist", true);
        host.mediaSession("Other", "Artist", true);
        assertEquals(EXIST, host.send(29, "MediaPause").toString());
        assertEquals(EXIST, host.send(30, "MediaForward").toString());
        assertEquals(EXIST, host.send(31, "MediaRewind").toString());
        // The expected list holds a single PLAY pair, so this play, sent while music is active,
        // answers EXIST without sending a key.
        assertEquals(EXIST, host.send(28, "MediaPlay").toString());
        // With music no longer active, play sends PLAY down and up.
        shadowOf(host.app.getSystemService(AudioManager.class)).setIsMusicActive(false);
        assertEquals(EXIST, host.send(28, "MediaPlay").toString());
        assertEquals("[PAUSE down, PAUSE up, NEXT down, NEXT up, PREVIOUS down, PREVIOUS up, PLAY down, PLAY up]",
                host.mediaKeys.toString());
    }

    @Test
    public void queueWithoutMetadataIsMusic() throws Exception {
        // A session with no metadata but a two-item queue still counts as music, and because it is
        // not playing, play sends the key.
        Host.queue(host.mediaSession(null, null, false), "One", "Two");
        assertEquals(EXIST, host.send(28, "MediaPlay").toString());
        assertEquals("[PLAY down, PLAY up]", host.mediaKeys.toString());
    }

    @Test
    public void titleAndArtistAreStrippedOfMarkup() throws Exception {
        // Markup characters are dropped: "A<B>{c}[d]|\" becomes "ABcd" and "C|D" becomes "CD".
        host.mediaSession("A<B>{c}[d]|\\", "C|D", true);
        assertEquals("[NLG Home [Title/Exist=yes] result [Title=ABcd], STATE_SUCCESS]", host.send(35, "SongName").toString());
        assertEquals("[NLG Home [ArtistName/Exist=yes] result [Artist=CD], STATE_SUCCESS]",
                host.send(36, "ArtistName").toString());
        shadowOf(host.app.getSystemService(AudioManager.class)).setIsMusicActive(false);
        // Even with metadata present, a title query answers Music/Available=no once music stops.
        assertEquals(NOT_AVAILABLE, host.send(35, "SongName").toString());
    }

    @Test
    public void missingContentIsReported() throws Exception {
        // A session with neither metadata nor queue answers Music/Exist=no to play and pause.
        host.mediaSession(null, null, false);
        assertEquals("[NLG Home [Music/Exist=no], STATE_SUCCESS]", host.send(28, "MediaPlay").toString());
        assertEquals("[NLG Home [Music/Exist=no], STATE_SUCCESS]", host.send(29, "MediaPause").toString());
        shadowOf(host.app.getSystemService(AudioManager.class)).setIsMusicActive(true);
        // With music active but no metadata, the artist query answers Available=no.
        assertEquals(NOT_AVAILABLE, host.send(36, "ArtistName").toString());
        // Rule 28 with the state id MediaStop fails, and no key is sent by any of these states.
        assertEquals("[STATE_FAILURE]", host.send(28, "MediaStop").toString());
        assertEquals("[]", host.mediaKeys.toString());
    }

    @Test
    public void untitledSongHasNoTitle() throws Exception {
        host.mediaSession(null, "C", true);
        assertEquals("[NLG Home [Title/Exist=no], STATE_SUCCESS]", host.send(35, "SongName").toString());
    }

    @Test
    public void noSessionOrCallIsNotControllable() throws Exception {
        // With no session at all, the title and artist queries answer Controlable=no, while play
        // answers Available=no.
        assertEquals(NOT_CONTROLLABLE, host.send(35, "SongName").toString());
        assertEquals(NOT_CONTROLLABLE, host.send(36, "ArtistName").toString());
        assertEquals(NOT_AVAILABLE, host.send(28, "MediaPlay").toString());
        host.mediaSession("Song", "Artist", true);
        // A ringing call makes pause answer Controlable=no even with a playing session, and no key
        // is sent.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(NOT_CONTROLLABLE, host.send(29, "MediaPause").toString());
        assertEquals("[]", host.mediaKeys.toString());
    }
}

/*
 * Switches music on and off from the title options, watching currentMusic and musicPlayer. Pausing
 * the host while walking drops the player, and resuming it shows a "Paused" popup. Closing the
 * popup returns to the map with the same position and the music back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Music and sound effects, pause and resume. */
public class SoundTest {

    /** Switches the music on from the title's options. */
    static void musicOn(Phone phone) throws Exception {
        phone.choose("Options");
        phone.choose("Music");
        phone.choose("Back");
    }

    @Test
    public void musicPlaysOnlyWhileFlag4IsOn() throws Exception {
        final Phone phone = Phone.start();
        // At the title with music off, currentMusic holds -2 and there is no player.
        phone.await("the title menu", 20000, () -> phone.menu().contains("Exit"));
        assertEquals(-2, phone.get("currentMusic"));
        assertNull(phone.get("musicPlayer"));
        musicOn(phone);
        phone.await("the music", 5000, () -> phone.get("musicPlayer") != null);
        // Choosing Music again turns it back off.
        phone.choose("Options");
        phone.choose("Music");
        phone.await("the music to stop", 5000, () -> phone.get("musicPlayer") == null);
    }

    @Test
    public void pauseShowsPopupAndKeyReturnsToGame() throws Exception {
        final Phone phone = Phone.start();
        musicOn(phone);
        phone.choose("New game");
        phone.await("the first room", 20000, () -> (Integer) phone.get("state") == 2 && phone.var(229) == 0 && !(Boolean) phone.get("loading"));
        phone.hold(Phone.LEFT, 300);
        // object returns the game's own array, so it is cloned to keep the position from before
        // the pause.
        short[] place = phone.object(0).clone();
        phone.host().pauseApp();
        assertNull(phone.get("musicPlayer"));
        phone.host().startApp();
        phone.await("the pause popup", 10000, () -> (Integer) phone.get("state") == 6 && "Paused".equals(phone.text("message")));
        phone.dismiss();
        phone.await("the game", 10000, () -> (Integer) phone.get("state") == 2);
        assertEquals(place[4], phone.object(0)[4]);
        assertEquals(place[5], phone.object(0)[5]);
        // The music player exists again once the game is back.
        assertNotNull(phone.get("musicPlayer"));
    }
}

/*
 * Saves the player's place in the second room from the STAR menu, then starts the MIDlet again and
 * continues there, keeping the record stores. Also exits from the title menu and checks that the
 * game thread ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Save, continue after a new start, exit. */
public class SaveTest {

    @Test
    public void saveThenContinueInNewStart() throws Exception {
        Phone phone = Phone.newGame();
        phone.hold(Phone.RIGHT, 1000);
        final Phone first = phone;
        phone.await("the second room", 10000, () -> first.var(229) == 1 && (Integer) first.get("state") == 2);
        phone.hold(Phone.DOWN, 300);
        short x = phone.object(0)[4], y = phone.object(0)[5];
        // STAR opens the menu that holds Save. The note "Saved." confirms the write.
        phone.press(Phone.STAR);
        phone.choose("Save");
        phone.await("the saved note", 10000, () -> "Saved.".equals(first.text("message")));

        final Phone second = Phone.restart();
        second.choose("Continue");
        second.await("the saved room", 20000, () -> (Integer) second.get("state") == 2 && second.var(229) == 1 && !(Boolean) second.get("loading"));
        assertEquals(1, second.object(0)[3]);
        assertEquals(x, second.object(0)[4]);
        assertEquals(y, second.object(0)[5]);
    }

    @Test
    public void exitEndsMidlet() throws Exception {
        final Phone phone = Phone.start();
        // The thread is read before Exit, while the game is still running.
        final Thread thread = (Thread) phone.get("gameThread");
        phone.choose("Exit");
        // After exit the host's MIDlet is no longer TheMidlet, and the state reads -1.
        phone.await("the MIDlet to end", 10000, () -> !thread.isAlive() && !"TheMidlet".equals(phone.host().midlet.getClass().getName()));
        assertEquals(-1, phone.get("state"));
    }
}

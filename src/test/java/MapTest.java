/*
 * Starts new games in the first room and checks the first drawing, walking, the stop at a wall,
 * talking up to the yes/no prompt and its no answer, and the door to the second room and back. It
 * reads the player's room in slot 3 of sprite 0 and his x and y in slots 4 and 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the first room, walking, talking and the doors. */
public class MapTest {

    @Test
    public void newGameShowsRoomAndPlayer() throws Exception {
        final Phone phone = Phone.newGame();
        assertEquals(0, phone.var(227));
        assertEquals(0, phone.object(0)[3]);
        // Two colours must both appear somewhere on the screen before the five seconds run out.
        phone.await("the hero on the floor", 5000, () -> phone.shows(0x2878FF) && phone.shows(0x3CA03C));
    }

    @Test
    public void walkingMovesPlayerAndWallStopsHim() throws Exception {
        Phone phone = Phone.newGame();
        short x = phone.object(0)[4], y = phone.object(0)[5];
        phone.hold(Phone.LEFT, 300);
        assertTrue(phone.object(0)[4] < x);
        assertEquals(y, phone.object(0)[5]);
        // Holding left for five seconds brings him to the wall. Another half second must then
        // leave x unchanged.
        phone.hold(Phone.LEFT, 5000);
        x = phone.object(0)[4];
        phone.hold(Phone.LEFT, 500);
        assertEquals(x, phone.object(0)[4]);
        assertTrue("stopped by the wall chunk, 32 px wide", x >= 64 && x < 100);
        y = phone.object(0)[5];
        // Key '3' moves him right and up at once, so x grows while y shrinks.
        phone.hold('3', 300);
        assertTrue(phone.object(0)[4] > x && phone.object(0)[5] < y);
    }

    @Test
    public void talkingShowsTextBoxThenYesNoPrompt() throws Exception {
        final Phone phone = Phone.newGame();
        phone.hold(Phone.UP, 1500);
        short y = phone.object(0)[5];
        phone.hold(Phone.UP, 500);
        assertEquals("the character stops him", y, phone.object(0)[5]);
        // The character, sprite 1, has the smaller y, so he stands above the player and blocks
        // him.
        assertTrue(y > phone.object(1)[5]);
        phone.press(Phone.FIRE);
        phone.await("the text box", 5000, () -> (Integer) phone.get("state") == 6 && "Hello, traveller!".equals(phone.text("message")));
        phone.dismiss();
        phone.await("the prompt", 5000, () -> (Integer) phone.get("state") == 3 && "Fight me?".equals(phone.text("message")));
        // The Yes and No commands sit at indexes 2 and 3 of the commands array.
        javax.microedition.lcdui.Command[] commands = (javax.microedition.lcdui.Command[]) phone.get("commands");
        assertEquals("Yes", commands[2].getLabel());
        assertEquals("No", commands[3].getLabel());
        // POUND takes the no answer, which brings the reply "Maybe later.".
        phone.answer("Fight me?", Phone.POUND);
        phone.await("the answer to no", 5000, () -> "Maybe later.".equals(phone.text("message")));
    }

    @Test
    public void doorLeadsToOtherRoomAndBack() throws Exception {
        final Phone phone = Phone.newGame();
        phone.hold(Phone.RIGHT, 1000);
        // Walking right leads through the door, which sets game variable 229 and the player's room
        // slot to 1.
        phone.await("the second room", 10000, () -> phone.var(229) == 1 && (Integer) phone.get("state") == 2);
        assertEquals(1, phone.object(0)[3]);
        phone.hold(Phone.LEFT, 1500);
        phone.await("the first room", 10000, () -> phone.var(229) == 0 && (Integer) phone.get("state") == 2);
    }
}

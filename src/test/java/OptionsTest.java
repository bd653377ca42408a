/*
 * Checks the title menu's options, high score, code and help screens. Option keys change game
 * variables at once. The view size sets letterboxHeight to (4 - view) * 16, so a view of 3 gives
 * 16. A changed option, like a result code, survives restart because the record stores stay, while
 * start clears them, so a fresh table shows five "-" rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Options and preferences, high scores, result codes, help. */
public class OptionsTest {

    @Test
    public void optionsTakeEffectAtOnce() throws Exception {
        final Phone phone = Phone.start();
        phone.choose("Options");
        phone.select("Volume");
        phone.press(Phone.RIGHT);
        // A single RIGHT on the Volume row lifts game variable 2 above 50 while the menu is still
        // open.
        assertTrue(phone.var(2) > 50);
        phone.press(Phone.DOWN);
        // DOWN moves to the next row, and LEFT there lowers game variable 3, the view size.
        phone.press(Phone.LEFT);
        assertTrue(phone.var(3) < 4);
        assertEquals((4 - phone.var(3)) * 16, phone.get("letterboxHeight"));
    }

    @Test
    public void changedOptionStaysAfterNewStart() throws Exception {
        Phone phone = Phone.start();
        phone.choose("Options");
        phone.select("View size");
        phone.press(Phone.LEFT);
        short view = phone.var(3);
        assertTrue(view < 4);
        // Back and Exit leave the game the normal way before restart begins a new MIDlet on the
        // same stores.
        phone.choose("Back");
        phone.choose("Exit");
        final Phone second = Phone.restart();
        // restart loads the classes anew, so the test waits for the title menu before it reads the
        // variables.
        second.await("the title menu", 20000, () -> second.menu().contains("Exit"));
        assertEquals(view, second.var(3));
        assertEquals((4 - view) * 16, second.get("letterboxHeight"));
    }

    @Test
    public void highScoresShowFiveRows() throws Exception {
        final Phone phone = Phone.start();
        phone.choose("High scores");
        phone.await("the table", 10000, () -> "High scores".equals(phone.text("message")));
        assertEquals(Arrays.asList("-", "-", "-", "-", "-"), phone.menu());
    }

    @Test
    public void resultCodeIsMadeShownAndKept() throws Exception {
        final Phone phone = Phone.newGame();
        BattleTest.startBattle(phone);
        BattleTest.pressAtTargetChoice(phone, Phone.FIRE);
        phone.await("the message", 30000, () -> "Victory!".equals(phone.text("messageChars")));
        phone.dismiss();
        phone.await("the code", 20000, () -> (Integer) phone.get("state") == 6 && phone.text("message").startsWith("Code: "));
        // The code follows the "Code: " prefix, six characters in, as three groups of three
        // letters or digits, for example "AB1 C2D 3EF".
        String code = phone.text("message").substring(6);
        assertTrue(code, code.matches("[A-Z0-9]{3} [A-Z0-9]{3} [A-Z0-9]{3}"));

        Phone second = Phone.restart();
        second.choose("Codes");
        // The restart keeps the record stores, so the Codes menu lists the code just shown,
        // followed by Back.
        assertEquals(Arrays.asList(code, "Back"), second.menu());
    }

    @Test
    public void helpShowsTextAndVersion() throws Exception {
        final Phone phone = Phone.start();
        phone.choose("Help");
        phone.await("the help text", 10000, () -> (Integer) phone.get("state") == 6 && phone.text("message").startsWith("Walk with"));
        // At most three pages are closed while looking for the version line.
        for (int page = 0; page < 3 && !"Version 1.0.0".equals(phone.text("message")); page++) phone.dismiss();
        assertEquals("Version 1.0.0", phone.text("message"));
    }
}

/*
 * Checks start-up up to the title menu: loading reaches 100 while the game thread runs, then the
 * splash and title colours appear in turn, then the menu shows its six items with the first one
 * selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Start-up: the game thread, the loading bar, the splash and title pictures, the title menu. */
public class StartTest {

    @Test
    public void gameThreadStartsLoadsAndPaints() throws Exception {
        final Phone phone = Phone.start();
        phone.await("the loading bar at 100 %", 20000, () -> (Integer) phone.get("loadProgress") == 100);
        assertTrue(((Thread) phone.get("gameThread")).isAlive());
        // The splash and title pictures are each found by a colour somewhere on the screen.
        phone.await("the splash picture", 20000, () -> phone.shows(0xC8C8C8));
        phone.await("the title picture", 20000, () -> phone.shows(0x14143C));
    }

    @Test
    public void bootsToTitleMenuAndKeyMovesSelection() throws Exception {
        final Phone phone = Phone.start();
        phone.select("New game");
        assertEquals(Arrays.asList("New game", "Options", "High scores", "Codes", "Help", "Exit"), phone.menu());
        // Selection starts at index 0, and one DOWN moves it to 1.
        assertEquals(0, phone.get("selectedItem"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.get("selectedItem"));
    }
}

/*
 * Plays the battle that answering yes to the character starts: startBattle walks up, talks,
 * answers and waits for state 7, and pressAtTargetChoice waits until the pointer rests on slot 2
 * in battle phase 1 before pressing. One test moves the pointer to the other enemy and checks that
 * only that enemy is hit, that the fight then ends in a victory with no further key, and that the
 * map comes back with the player where he stood. The other test blanks bytes in one object
 * definition and checks that the battle still ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The battle that a yes to the character's prompt starts. */
public class BattleTest {

    /** Walks up to the character, talks and answers yes. */
    static void startBattle(final Phone phone) throws Exception {
        phone.hold(Phone.UP, 1500);
        phone.press(Phone.FIRE);
        phone.dismiss();
        phone.answer("Fight me?", Phone.FIRE);
        phone.await("the battle", 10000, () -> (Integer) phone.get("state") == 7);
    }

    /** Waits for the choice of target, the pointer at the first enemy, and presses the key. */
    static void pressAtTargetChoice(final Phone phone, int key) throws Exception {
        phone.await("the choice of target", 20000, () -> (Integer) phone.get("selectedSlot") == 2 && (Integer) phone.get("battlePhase") == 1);
        phone.press(key);
    }

    @Test
    public void playerPicksTargetAndBattleRunsToItsEnd() throws Exception {
        final Phone phone = Phone.newGame();
        startBattle(phone);
        // Game variables 242 and 243 hold the sprite ids of the two enemies. The arrays are kept,
        // not copied, so the later waits read their slots as the game changes them.
        final short[] first = phone.object(phone.var(242)), second = phone.object(phone.var(243));
        assertEquals(260, first[0]);
        assertEquals(260, second[0]);
        pressAtTargetChoice(phone, Phone.UP);
        phone.await("the pointer at the other enemy", 5000, () -> (Integer) phone.get("selectedSlot") == 3);
        phone.press(Phone.FIRE);
        phone.await("the other enemy hit", 20000, () -> second[26] < 3);
        // The first enemy's slot 26 still reads 3, so the key hit only the chosen target.
        assertEquals(3, first[26]);
        phone.await("the first enemy beaten without a key", 20000, () -> first[26] <= 0);
        phone.await("the message", 20000, () -> "Victory!".equals(phone.text("messageChars")));
        // The room and coordinates are taken before the message closes, to compare with the place
        // on the map after the battle.
        short[] place = {phone.object(0)[3], phone.object(0)[4], phone.object(0)[5]};
        phone.dismiss();
        phone.await("the map back", 20000, () -> (Integer) phone.get("battlePhase") == 10 && (Integer) phone.get("state") == 6);
        assertArrayEquals(place, new short[]{phone.object(0)[3], phone.object(0)[4], phone.object(0)[5]});
        assertEquals(100, ((short[]) phone.get("highScoreValues"))[0]);
    }

    @Test
    public void battleRunsWithEnemiesThatHaveNoAnimation() throws Exception {
        final Phone phone = Phone.newGame();
        byte[] slime = ((byte[][]) phone.get("objectDefs"))[4];
        // Entries in objectDefs[4] come in threes from index 1. Each entry whose first byte is 7
        // gets its next two bytes set to -1, and this happens before startBattle.
        for (int k = 1; k < slime.length; k += 3) if (slime[k] == 7) slime[k + 1] = slime[k + 2] = -1;
        startBattle(phone);
        pressAtTargetChoice(phone, Phone.FIRE);
        phone.await("the message", 20000, () -> "Victory!".equals(phone.text("messageChars")));
    }
}

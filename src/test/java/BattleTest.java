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

    @Test
    public void battleRunsToItsEndAndScoreStands() throws Exception {
        final Phone phone = Phone.newGame();
        startBattle(phone);
        final short[] enemy = phone.object(phone.var(242));
        assertEquals(260, enemy[0]);
        phone.await("the enemy beaten", 20000, () -> enemy[26] <= 0);
        phone.await("the message", 20000, () -> "Victory!".equals(phone.text("messageChars")));
        short[] place = {phone.object(0)[3], phone.object(0)[4], phone.object(0)[5]};
        phone.dismiss();
        phone.await("the map back", 20000, () -> (Integer) phone.get("battlePhase") == 10 && (Integer) phone.get("state") == 6);
        assertArrayEquals(place, new short[]{phone.object(0)[3], phone.object(0)[4], phone.object(0)[5]});
        assertEquals(100, ((short[]) phone.get("highScoreValues"))[0]);
    }
}

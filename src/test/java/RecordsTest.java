import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class RecordsTest extends GameTest {

    /** The GameState fields that SS2.saveRecords writes, in its order (playerName aside). */
    static final String[] SAVED = {"soundSetting", "bulletCount", "vibrationSetting", "speedLevel", "armorLevel",
        "savedNextStage", "savedPoints", "bestStage", "bestPoints", "savedContinuesUsed", "showTutorial", "bestBounceCount", "defense", "bounceRecordMonth", "monthBestBounceCount", "luck",
        "bestTotalDistance", "rank", "monthBestTotalDistance", "bestProgress", "bonus", "goalReached", "extraModeUnlocked", "stamina", "wisdom", "spirit",
        "bestBounceStage", "bestDistanceStage", "nameRegistered", "tutorialDone"};

    @Test
    public void savedRecordsLoadBackAfterGameStateIsCleared() throws Exception {
        for (int i = 0; i < 2000 && !GameState.isLoaded; i++) {
            sleep(10);
        }
        SS2 ss2 = (SS2) midlet;
        int[] values = new int[SAVED.length];
        for (int i = 0; i < SAVED.length; i++) {
            Field f = GameState.class.getField(SAVED[i]);
            if (f.getType() == byte.class) {
                values[i] = (byte) (0x81 + i);
                f.setByte(null, (byte) values[i]);
            } else {
                values[i] = 0x80808080 + i * 0x01010101;
                f.setInt(null, values[i]);
            }
        }
        GameState.playerName = "ZYXWVUTSRQPO";
        ss2.saveRecords();
        for (int i = 0; i < SAVED.length; i++) {
            Field f = GameState.class.getField(SAVED[i]);
            if (f.getType() == byte.class) {
                f.setByte(null, (byte) 0);
            } else {
                f.setInt(null, 0);
            }
        }
        GameState.playerName = "";
        GameState.saveBuffer = new byte[76];
        ss2.loadRecords();
        for (int i = 0; i < SAVED.length; i++) {
            assertEquals(SAVED[i], values[i], ((Number) GameState.class.getField(SAVED[i]).get(null)).intValue());
        }
        assertEquals("ZYXWVUTSRQPO", GameState.playerName);
    }

    @Test
    public void packIntGivesBackTheWrittenIntWhateverItsHighBits() {
        int[] ints = {-1, 0x80, 0x8000, 0x800000, 0x80000000, 0x7FFFFFFF, -129, -123456789, 0x00FF80FF};
        for (int i = 0; i < ints.length; i++) {
            int n = ints[i];
            assertEquals(n, SS2.packInt(SS2.extractByte(n, 0), SS2.extractByte(n, 1), SS2.extractByte(n, 2),
                SS2.extractByte(n, 3)));
        }
    }
}

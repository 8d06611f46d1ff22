import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest extends GameTest {

    @Test
    public void optionsChangeSoundVibrationAndSpeedAndAreSaved() throws Exception {
        toMainMenu();
        assertEquals(1, GameState.soundSetting);
        assertEquals(1, GameState.vibrationSetting);
        assertEquals(4, GameState.speedLevel);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(2, GameState.currentScene);
        settle();
        press(FIRE);
        assertEquals(0, GameState.soundSetting);
        press(DOWN);
        press(LEFT);
        assertEquals(0, GameState.vibrationSetting);
        press(DOWN);
        press(RIGHT);
        assertEquals(5, GameState.speedLevel);
        press(SOFT_LEFT);
        assertEquals(0, GameState.currentScene);
        // The records hold the options from the next save on (a stage's end saves them).
        ((SS2) midlet).saveRecords();
        byte[] record = RecordStore.openRecordStore("muldol2", false).getRecord(1);
        assertEquals(0, record[0]);
        assertEquals(0, record[2]);
        assertEquals(5, record[3]);
    }
}

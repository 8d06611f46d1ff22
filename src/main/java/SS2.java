import com.movaya.M123456;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public class SS2 extends M123456
{
    Display display;
    int saveBufferPosition;
    RecordStore recordStore;
    GameScreen gameScreen;
    byte state;
    
    protected final void startApp() {
        super.tryNBuy_123456();
    }
    
    public void constructor_123456() {
        this.saveBufferPosition = 0;
        this.display = Display.getDisplay(this);
        this.gameScreen = new GameScreen(this);
    }
    
    public void startApp_123456() {
        if (GameState.isRunning) {
            return;
        }
        this.loadRecords();
        this.display.setCurrent(this.gameScreen);
    }
    
    public void destroyApp(final boolean b) {
        this.notifyDestroyed();
    }
    
    public void pauseApp() {
        this.gameScreen.hideNotify();
    }
    
    public final void openMoreGames() {
        try {
            this.platformRequest("http://moregames.example/moregames/index.php");
        }
        catch (Exception ex) {}
        this.destroyApp(true);
    }
    
    public final void writeInt(final int value) {
        GameState.saveBuffer[++this.saveBufferPosition] = extractByte(value, 0);
        GameState.saveBuffer[++this.saveBufferPosition] = extractByte(value, 1);
        GameState.saveBuffer[++this.saveBufferPosition] = extractByte(value, 2);
        GameState.saveBuffer[++this.saveBufferPosition] = extractByte(value, 3);
    }
    
    public static byte extractByte(final int value, final int byteIndex) {
        return (byte)(value >> byteIndex * 8 & 0xFF);
    }
    
    // Rebuilds a little-endian int, keeping the low three bytes from sign-extending.
    public static int packInt(byte b, byte b2, byte b3, final byte b4) {
        int n = 0;
        if ((b & 0x80) == 0x80) {
            b &= 0x7F;
            n |= 0x80;
        }
        if ((b2 & 0x80) == 0x80) {
            b2 &= 0x7F;
            n |= 0x8000;
        }
        if ((b3 & 0x80) == 0x80) {
            b3 &= 0x7F;
            n |= 0x800000;
        }
        return n | (b4 << 24 | b3 << 16 | b2 << 8 | b);
    }
    
    public final void writeByte(final byte b) {
        GameState.saveBuffer[++this.saveBufferPosition] = b;
    }
    
    public final void writeString(final String s) {
        final byte[] array = new byte[12];
        final byte[] bytes = s.getBytes();
        System.arraycopy(bytes, 0, array, 0, bytes.length);
        for (int i = 0; i < 12; ++i) {
            GameState.saveBuffer[++this.saveBufferPosition] = array[i];
        }
    }
    
    public final void saveRecords() {
        this.saveBufferPosition = -1;
        this.writeByte(GameState.soundSetting);
        this.writeByte(GameState.bulletCount);
        this.writeByte(GameState.vibrationSetting);
        this.writeByte(GameState.speedLevel);
        this.writeByte(GameState.armorLevel);
        this.writeInt(GameState.savedNextStage);
        this.writeInt(GameState.savedPoints);
        this.writeInt(GameState.bestStage);
        this.writeInt(GameState.bestPoints);
        this.writeByte(GameState.savedContinuesUsed);
        this.writeByte(GameState.showTutorial);
        this.writeInt(GameState.bestBounceCount);
        this.writeInt(GameState.defense);
        this.writeByte(GameState.bounceRecordMonth);
        this.writeInt(GameState.monthBestBounceCount);
        this.writeInt(GameState.luck);
        this.writeInt(GameState.bestTotalDistance);
        this.writeByte(GameState.rank);
        this.writeInt(GameState.monthBestTotalDistance);
        this.writeInt(GameState.bestProgress);
        this.writeByte(GameState.bonus);
        this.writeByte(GameState.goalReached);
        this.writeByte(GameState.extraModeUnlocked);
        this.writeByte(GameState.stamina);
        this.writeByte(GameState.wisdom);
        this.writeByte(GameState.spirit);
        this.writeByte(GameState.bestBounceStage);
        this.writeByte(GameState.bestDistanceStage);
        this.writeByte(GameState.nameRegistered);
        this.writeByte(GameState.tutorialDone);
        this.writeString(GameState.playerName);
        try {
            this.recordStore = RecordStore.openRecordStore("muldol2", true);
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(GameState.saveBuffer, 0, GameState.saveBuffer.length);
            }
            this.recordStore.setRecord(1, GameState.saveBuffer, 0, GameState.saveBuffer.length);
        }
        catch (Exception ex) {}
    }
    
    public final byte readByte() {
        return GameState.saveBuffer[++this.saveBufferPosition];
    }
    
    public final int readInt() {
        return packInt(GameState.saveBuffer[++this.saveBufferPosition], GameState.saveBuffer[++this.saveBufferPosition], GameState.saveBuffer[++this.saveBufferPosition], GameState.saveBuffer[++this.saveBufferPosition]);
    }
    
    public final String readString() {
        return new String(GameState.saveBuffer, ++this.saveBufferPosition, 12);
    }
    
    public final void loadRecords() {
        this.saveBufferPosition = -1;
        try {
            this.recordStore = RecordStore.openRecordStore("muldol2", false);
            GameState.saveBuffer = this.recordStore.getRecord(1);
            GameState.soundSetting = this.readByte();
            GameState.bulletCount = this.readByte();
            GameState.vibrationSetting = this.readByte();
            GameState.speedLevel = this.readByte();
            GameState.armorLevel = this.readByte();
            GameState.savedNextStage = this.readInt();
            GameState.savedPoints = this.readInt();
            GameState.bestStage = this.readInt();
            GameState.bestPoints = this.readInt();
            GameState.savedContinuesUsed = this.readByte();
            GameState.showTutorial = this.readByte();
            GameState.bestBounceCount = this.readInt();
            GameState.defense = this.readInt();
            GameState.bounceRecordMonth = this.readByte();
            GameState.monthBestBounceCount = this.readInt();
            GameState.luck = this.readInt();
            GameState.bestTotalDistance = this.readInt();
            GameState.rank = this.readByte();
            GameState.monthBestTotalDistance = this.readInt();
            GameState.bestProgress = this.readInt();
            GameState.bonus = this.readByte();
            GameState.goalReached = this.readByte();
            GameState.extraModeUnlocked = this.readByte();
            GameState.stamina = this.readByte();
            GameState.wisdom = this.readByte();
            GameState.spirit = this.readByte();
            GameState.bestBounceStage = this.readByte();
            GameState.bestDistanceStage = this.readByte();
            GameState.nameRegistered = this.readByte();
            GameState.tutorialDone = this.readByte();
            GameState.playerName = this.readString();
        }
        catch (Exception ex) {
            System.err.println(ex);
            GameState.soundSetting = 1;
            GameState.bulletCount = 5;
            GameState.vibrationSetting = 1;
            GameState.speedLevel = 4;
            GameState.armorLevel = 1;
            resetDefaults();
            this.saveRecords();
            this.loadRecords();
        }
    }
    
    public static void resetDefaults() {
        GameState.savedNextStage = 0;
        GameState.savedPoints = 0;
        GameState.bestStage = GameState.savedNextStage;
        GameState.bestPoints = GameState.savedPoints;
        GameState.savedContinuesUsed = 0;
        GameState.showTutorial = 1;
        GameState.bestBounceCount = 0;
        GameState.defense = 0;
        GameState.bounceRecordMonth = 0;
        GameState.monthBestBounceCount = 0;
        GameState.luck = 0;
        GameState.bestTotalDistance = 0;
        GameState.rank = 0;
        GameState.monthBestTotalDistance = 0;
        GameState.bestProgress = 80;
        GameState.bonus = 0;
        GameState.goalReached = 0;
        GameState.extraModeUnlocked = 0;
        GameState.stamina = 0;
        GameState.wisdom = 0;
        GameState.spirit = 0;
        GameState.bestBounceStage = 0;
        GameState.bestDistanceStage = 0;
    }
}

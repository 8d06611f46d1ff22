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
    
    public final void writeInt(final int n) {
        GameState.saveBuffer[++this.saveBufferPosition] = extractByte(n, 0);
        GameState.saveBuffer[++this.saveBufferPosition] = extractByte(n, 1);
        GameState.saveBuffer[++this.saveBufferPosition] = extractByte(n, 2);
        GameState.saveBuffer[++this.saveBufferPosition] = extractByte(n, 3);
    }
    
    public static byte extractByte(final int n, final int n2) {
        return (byte)(n >> n2 * 8 & 0xFF);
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
        this.writeByte(GameState.coinCount);
        this.writeByte(GameState.bulletCount);
        this.writeByte(GameState.shieldLevel);
        this.writeByte(GameState.speedLevel);
        this.writeByte(GameState.armorLevel);
        this.writeInt(GameState.maxHp);
        this.writeInt(GameState.hp);
        this.writeInt(GameState.maxMp);
        this.writeInt(GameState.exp);
        this.writeByte(GameState.gold);
        this.writeByte(GameState.weapon);
        this.writeInt(GameState.attack);
        this.writeInt(GameState.defense);
        this.writeByte(GameState.magic);
        this.writeInt(GameState.agility);
        this.writeInt(GameState.luck);
        this.writeInt(GameState.charm);
        this.writeByte(GameState.rank);
        this.writeInt(GameState.kills);
        this.writeInt(GameState.money);
        this.writeByte(GameState.bonus);
        this.writeByte(GameState.health);
        this.writeByte(GameState.energy);
        this.writeByte(GameState.stamina);
        this.writeByte(GameState.wisdom);
        this.writeByte(GameState.spirit);
        this.writeByte(GameState.willpower);
        this.writeByte(GameState.fortune);
        this.writeByte(GameState.reserve);
        this.writeByte(GameState.keyCount);
        this.writeString(GameState.keyChars);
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
            GameState.coinCount = this.readByte();
            GameState.bulletCount = this.readByte();
            GameState.shieldLevel = this.readByte();
            GameState.speedLevel = this.readByte();
            GameState.armorLevel = this.readByte();
            GameState.maxHp = this.readInt();
            GameState.hp = this.readInt();
            GameState.maxMp = this.readInt();
            GameState.exp = this.readInt();
            GameState.gold = this.readByte();
            GameState.weapon = this.readByte();
            GameState.attack = this.readInt();
            GameState.defense = this.readInt();
            GameState.magic = this.readByte();
            GameState.agility = this.readInt();
            GameState.luck = this.readInt();
            GameState.charm = this.readInt();
            GameState.rank = this.readByte();
            GameState.kills = this.readInt();
            GameState.money = this.readInt();
            GameState.bonus = this.readByte();
            GameState.health = this.readByte();
            GameState.energy = this.readByte();
            GameState.stamina = this.readByte();
            GameState.wisdom = this.readByte();
            GameState.spirit = this.readByte();
            GameState.willpower = this.readByte();
            GameState.fortune = this.readByte();
            GameState.reserve = this.readByte();
            GameState.keyCount = this.readByte();
            GameState.keyChars = this.readString();
        }
        catch (Exception ex) {
            System.err.println(ex);
            GameState.coinCount = 1;
            GameState.bulletCount = 5;
            GameState.shieldLevel = 1;
            GameState.speedLevel = 4;
            GameState.armorLevel = 1;
            resetDefaults();
            this.saveRecords();
            this.loadRecords();
        }
    }
    
    public static void resetDefaults() {
        GameState.maxHp = 0;
        GameState.hp = 0;
        GameState.maxMp = GameState.maxHp;
        GameState.exp = GameState.hp;
        GameState.gold = 0;
        GameState.weapon = 1;
        GameState.attack = 0;
        GameState.defense = 0;
        GameState.magic = 0;
        GameState.agility = 0;
        GameState.luck = 0;
        GameState.charm = 0;
        GameState.rank = 0;
        GameState.kills = 0;
        GameState.money = 80;
        GameState.bonus = 0;
        GameState.health = 0;
        GameState.energy = 0;
        GameState.stamina = 0;
        GameState.wisdom = 0;
        GameState.spirit = 0;
        GameState.willpower = 0;
        GameState.fortune = 0;
    }
}

import org.microemu.app.Main;

/**
 * The game behind the purchase check, for tries and tests: the emulator loads this MIDlet, which
 * sets the try-and-buy stand-in to paid (in the emulator's own class loader) before SS2 starts.
 * main opens the emulator window on it.
 */
public class PaidSS2 extends SS2 {
    static {
        com.movaya.Paid.set();
    }

    public static void main(String[] args) {
        Main.main(new String[] {"--propertiesjad", "SS2.jad", "PaidSS2"});
    }
}

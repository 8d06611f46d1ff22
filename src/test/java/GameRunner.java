import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the game as MicroEmulator's Headless host runs it: the host starts
 * PaidSS2 (SS2 behind the purchase check, set to paid by test code), and the test class is loaded
 * by the MIDlet's own class loader, so it sees the game's GameState and GameScreen. The test
 * class's static field "midlet" receives the running MIDlet. One game per JVM. A test class may
 * name its own properties file in a static field "JAD" (default SS2.jad).
 */
public class GameRunner extends BlockJUnit4ClassRunner {
    private static MIDlet midlet;

    public GameRunner(Class<?> klass) throws InitializationError {
        super(load(klass));
    }

    private static synchronized Class<?> load(Class<?> klass) throws InitializationError {
        try {
            if (midlet == null) {
                System.setProperty("java.awt.headless", "true");
                String jad = "SS2.jad";
                try {
                    jad = (String) klass.getField("JAD").get(null);
                } catch (NoSuchFieldException e) {
                }
                Headless.main(new String[] {"--propertiesjad", jad, "PaidSS2"});
                midlet = MIDletBridge.getCurrentMIDlet();
            }
            MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
            String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After",
                "org.junit.Assert", "org.junit.runner.RunWith", "GameRunner"};
            for (int i = 0; i < shared.length; i++) {
                loader.disableClassPreporcessing(shared[i]);
            }
            Class<?> inGame = loader.loadClass(klass.getName());
            Field field = inGame.getField("midlet");
            field.setAccessible(true);
            field.set(null, midlet);
            return inGame;
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceLoader
{
    private static int lastReadCount;
    
    public static byte[] loadResource(final String name, final int bufferSize) {
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        final byte[] buffer = new byte[bufferSize];
        try {
            inputStream = name.getClass().getResourceAsStream(name);
            byteArrayOutputStream = new ByteArrayOutputStream();
            int read = 0;
            while ((read = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
                ResourceLoader.lastReadCount = read;
            }
            return byteArrayOutputStream.toByteArray();
        }
        catch (SecurityException ex) {
            return null;
        }
        catch (Exception ex2) {
            return null;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex4) {}
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                }
                catch (Exception ex3) {}
            }
        }
    }
    
    public static int getLastRead() {
        return ResourceLoader.lastReadCount;
    }
    
    static {
        ResourceLoader.lastReadCount = 0;
    }
}

/**
 * Starts MicroEmulator's large device without a window, once per test run, so that the tests can
 * create images, canvases and record stores.
 */
final class Emulator
{
    private static boolean started;

    static synchronized void start()
    {
        if (!started)
        {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--device", "org/microemu/device/large/device.xml"});
            started = true;
        }
    }
}

package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubserver.ContentServer;
import stubserver.Run;

/**
 * Runs a test class inside MicroEmulator's headless host, through the class loader that loaded the
 * MIDlet, so that the test sees the same ScreenStack, MainCanvas and RecordStores as the running
 * client. The content-server stand-in and the MIDlet are started once per test JVM. The emulator's
 * loader drops annotations, so the test methods are found on the class as JUnit loaded it and run
 * by name on the emulator's copy (no @Before/@After).
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    /**
     * Set once by loader(). Client reads it through the system class loader, where this copy of
     * the class lives.
     */
    static ContentServer server;
    private static ClassLoader loader;

    public InEmulator(Class<?> test) throws Exception {
        super(test);
    }

    /**
     * The instance comes from the emulator's loader, so the test's references to client classes
     * resolve to the classes the running MIDlet uses.
     */
    protected Object createTest() throws Exception {
        return loader().loadClass(getTestClass().getName()).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // Found by name on the emulator's copy, so a test method must be public with
                    // no arguments. The cause is rethrown so JUnit reports the assertion itself.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }

    /**
     * Synchronized with a null check, so the server and the MIDlet start once per JVM whatever the
     * number of test classes.
     */
    static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            server = ContentServer.start(Run.PORT);
            // The directory or jar holding the test classes, given as the app classpath so the
            // emulator's loader loads the tests too.
            String tests = new File(InEmulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            Headless.main(new String[] {"--rms", "memory", "--appclasspath", tests, Run.midletClass()});
            // Taken from the MIDlet that Headless.main started.
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return loader;
    }
}

package unnamed;

import java.io.File;
import java.net.MalformedURLException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator's device. Once, the emulator starts headless with
 * src/test/test.jad, and the example MIDlet is started from a MIDlet class loader that loads the
 * toolkit and the tests instrumented, as the emulator loads a MIDlet, and takes JUnit from the
 * class path. Each test class comes from that loader, so it shares the MIDlet's toolkit and finds
 * jar resources in target/classes and target/test-classes.
 */
public final class Emulated extends BlockJUnit4ClassRunner {
  private static Loader loader;

  public Emulated(Class<?> test) throws Exception {
    super(load(test.getName()));
  }

  private static synchronized Class<?> load(String name) throws Exception {
    if (loader == null) {
      Headless.main(new String[] {"--quiet", "unnamed.ExampleMidlet", "--propertiesjad", "src/test/test.jad"});
      loader = new Loader();
      MIDletResourceLoader.classLoader = loader;
      MIDletContext context = new MIDletContext();
      MIDletBridge.setThreadMIDletContext(context);
      loader.loadClass("unnamed.ExampleMidlet").newInstance();
      context.getMIDletAccess().startApp();
      MIDletBridge.setThreadMIDletContext(null);
    }
    return loader.loadClass(name);
  }

  private static final class Loader extends MIDletClassLoader {
    Loader() throws MalformedURLException {
      super(Emulated.class.getClassLoader());
      addURL(new File("target/classes").toURI().toURL());
      addURL(new File("target/test-classes").toURI().toURL());
    }

    public boolean classLoadByParent(String name) {
      return !name.startsWith("unnamed.") && !name.startsWith("com.qualcomm.");
    }
  }
}

/*
 * Writes one bc4j.xcfg file two folders deep and a jar holding another. It then checks that
 * ResourceFinder finds both under the temporary root, and that getEJBConfig maps each EJB module
 * configuration name to its application name, leaving out the local entries.
 */
package oracle.xdo.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceFinderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String config(String name, String platform, String app) {
    // Each config holds a LOCAL entry named Local plus one entry with the given name, platform and
    // application name.
    return "<BC4JConfig><AppModuleConfigBag><AppModuleConfig name='Local' DeployPlatform='LOCAL' ApplicationName='l.AM'/>"
      + "<AppModuleConfig name='" + name + "' DeployPlatform='" + platform + "' ApplicationName='" + app + "'/>"
      + "</AppModuleConfigBag></BC4JConfig>";
  }

  /** The job: EJB configurations of bc4j.xcfg files in a folder tree and inside jars there. */
  @Test
  public void findsEjbConfigsInFilesAndJars() throws Throwable {
    File sub = tmp.newFolder("a", "b");
    Files.write(new File(sub, "bc4j.xcfg").toPath(), config("AmEjb", "EjbIas", "x.AmApp").getBytes(StandardCharsets.UTF_8));
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(tmp.getRoot(), "m.jar")))) {
      jar.putNextEntry(new ZipEntry("cfg/common/bc4j.xcfg"));
      jar.write(config("JarEjb", "EjbIas", "y.JarApp").getBytes(StandardCharsets.UTF_8));
    }
    ResourceFinder finder = new ResourceFinder();
    // Two hits are expected: the plain file in a/b and the entry inside m.jar.
    ArrayList<String> found = finder.findResourceInDirectory(tmp.getRoot(), "bc4j.xcfg");
    assertEquals(2, found.size());
    // Only the EjbIas entries appear, keyed by configuration name; the Local entries of both
    // configs are absent.
    assertEquals("{AmEjb=x.AmApp, JarEjb=y.JarApp}", finder.getEJBConfig(found).toString());
  }
}

/*
 * Builds a tiny plugin APK once per class with the aapt tool, then loads it with PluginLoader. It
 * checks resolving components by explicit class and by action, a string resource under the
 * plugin's package, and registration in ComponentRegistry and DelegateClassLoader. A package-name
 * mismatch is refused, and unknown lookups find nothing. The temp dir and APK are shared by every
 * test, and the registries are singletons that keep what earlier tests added.
 */
package com.iqiyi.dynamic.component.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.iqiyi.dynamic.component.ComponentRegistry;
import com.iqiyi.dynamic.component.errors.ComponentNotFoundException;
import com.iqiyi.dynamic.component.installer.ComponentRecoveryActivity;
import com.iqiyi.dynamic.component.loader2.DelegateClassLoader;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {

  private static final String PKG = "com.example.plugin";
  /**
   * Working dir for the manifest and res tree. It is also handed to the loader as the plugin's
   * nativeLibDir.
   */
  private static File dir;
  private static File apk;

  /**
   * Builds a plugin APK with aapt: an activity and a receiver with intent filters, a string. As a
   * shared library its resources get their own package id beside the host APK the loader adds.
   */
  @BeforeClass
  public static void buildPlugin() throws Exception {
    dir = Files.createTempDirectory("plugin").toFile();
    new File(dir, "res/values").mkdirs();
    Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
        + "\"http://schemas.android.com/apk/res/android\" package=\"" + PKG + "\"><application>"
        + "<activity android:name=\".MainActivity\"><intent-filter>"
        + "<action android:name=\"" + PKG + ".OPEN\"/></intent-filter></activity>"
        + "<receiver android:name=\"" + PKG + ".PingReceiver\"><intent-filter>"
        + "<action android:name=\"" + PKG + ".PING\"/></intent-filter></receiver>"
        + "</application></manifest>").getBytes("UTF-8"));
    Files.write(new File(dir, "res/values/strings.xml").toPath(),
        "<resources><string name=\"greeting\">Hello from plugin</string></resources>".getBytes("UTF-8"));
    apk = new File(dir, "plugin.apk");
    // aapt runs inside dir, so the relative manifest and res paths resolve there. -I links against
    // an installed framework resource APK, so the class needs both aapt and that file. A non-zero
    // exit fails every test in the class.
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "--shared-lib", "-M", "AndroidManifest.xml",
        "-S", "res", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-F", apk.getPath()).directory(dir).inheritIO().start();
    assertEquals(0, aapt.waitFor());
  }

  /**
   * The loader compares packageName with the APK manifest's package, as
   * refusesAnApkOfAnotherPackage shows.
   */
  private static PluginInfo info(String packageName) {
    PluginInfo info = new PluginInfo();
    info.packageName = packageName;
    info.apkPath = apk.getPath();
    info.nativeLibDir = dir.getPath();
    return info;
  }

  /**
   * A new loader on every call, so each test loads the APK afresh against the application context.
   */
  private static PluginLoader load() {
    Context context = RuntimeEnvironment.getApplication();
    return new PluginLoader(context, info(PKG));
  }

  @Test
  public void loadsPluginAndResolvesItsComponents() throws Exception {
    PluginLoader loader = load();

    // The explicit class name and the manifest's OPEN action both resolve to MainActivity.
    // Likewise, the receiver resolves both by class and by PING.
    assertEquals(PKG + ".MainActivity",
        loader.resolveActivity(new Intent().setClassName(PKG, PKG + ".MainActivity")).name);
    assertEquals(PKG + ".MainActivity", loader.resolveActivity(new Intent(PKG + ".OPEN")).name);
    assertEquals(PKG + ".PingReceiver",
        loader.resolveReceiver(new Intent().setClassName(PKG, PKG + ".PingReceiver")).name);
    assertEquals(PKG + ".PingReceiver", loader.resolveReceiver(new Intent(PKG + ".PING")).name);

    // The string is looked up by name under the plugin's package, which the shared-lib build keeps
    // apart from the host's resources.
    int id = loader.getResources().getIdentifier("greeting", "string", PKG);
    assertEquals("Hello from plugin", loader.getResources().getString(id));
    assertNotNull(loader.getApplication());

    // Once added, the registry finds the loader by the receiver's action and names PKG as the
    // package holding the receiver class.
    ComponentRegistry.getInstance().addComponent(loader);
    assertSame(loader, ComponentRegistry.getInstance().findByIntent(new Intent(PKG + ".PING")));
    assertEquals(PKG, ComponentRegistry.getInstance().findPackageContaining(PKG + ".PingReceiver").getId());
    // the class loader is registered; an activity no provider has is answered by the recovery one
    assertSame(loader.getClassLoader(), DelegateClassLoader.getInstance().getProvider(PKG));
    assertSame(ComponentRecoveryActivity.class,
        DelegateClassLoader.getInstance().loadClass(PKG + ".MainActivity"));
  }

  @Test
  public void refusesAnApkOfAnotherPackage() {
    try {
      // The APK's manifest declares PKG, so asking for another package throws a RuntimeException
      // whose message contains "not match".
      new PluginLoader(RuntimeEnvironment.getApplication(), info("com.example.other"));
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("not match"));
    }
  }

  @Test
  public void unknownComponentsAreNotFound() throws Exception {
    PluginLoader loader = load();
    ComponentRegistry.getInstance().addComponent(loader);
    // Lookups return null for an unknown class, an action of the wrong component kind (OPEN asked
    // as a receiver, PING as a service) and an unknown action. Package lookups in the registry
    // throw ComponentNotFoundException instead.
    assertNull(loader.resolveActivity(new Intent().setClassName(PKG, PKG + ".Missing")));
    assertNull(loader.resolveReceiver(new Intent(PKG + ".OPEN")));
    assertNull(loader.resolveService(new Intent(PKG + ".PING")));
    assertNull(ComponentRegistry.getInstance().findByIntent(new Intent(PKG + ".NONE")));
    try {
      ComponentRegistry.getInstance().findPackageContaining(PKG + ".Missing");
      fail();
    } catch (ComponentNotFoundException expected) {
    }
    try {
      ComponentRegistry.getInstance().getPackage("com.example.other");
      fail();
    } catch (ComponentNotFoundException expected) {
    }
    try {
      // Only activity names get the recovery substitute, so the receiver's name throws
      // ClassNotFoundException.
      DelegateClassLoader.getInstance().loadClass(PKG + ".PingReceiver");
      fail();
    } catch (ClassNotFoundException expected) {
      // a receiver is not answered by the recovery activity
    }
  }
}

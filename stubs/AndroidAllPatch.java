/*
 * Stand-in for the members that the phone maker's platform adds to Android's own classes, which
 * SDK 35's android-all lacks. Robolectric loads every android.* class from android-all, so the
 * build runs this one-file program (with javassist) to add the members to a copy of that jar,
 * which Robolectric then uses, and to write the changed classes where javac finds them first.
 *
 * Usage: java -cp javassist.jar AndroidAllPatch.java <android-all.jar> <copy.jar> <classes dir>
 * The copy is made again when android-all is newer; after a change here, run mvn clean.
 */

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class AndroidAllPatch {
    /** Class name, then the members added to it. */
    private static final String[][] MEMBERS = {
            {"android.os.PowerManager",
                    "public void semGoToSleep(long time) { goToSleep(time); }"},
            {"android.view.inputmethod.InputMethodManager",
                    "public boolean semIsInputMethodShown() { return getInputMethodWindowVisibleHeight() > 0; }"},
            {"android.provider.Settings$System",
                    "public static int semGetIntForUser(android.content.ContentResolver cr, String name, int def, int userHandle) {"
                            + " return getIntForUser(cr, name, def, userHandle); }"},
            // The device's picture of the screen, at the requested size.
            {"android.view.SurfaceControl",
                    "public static android.graphics.Bitmap screenshot(android.graphics.Rect sourceCrop, int width, int height,"
                            + " int minLayer, int maxLayer, boolean useIdentityTransform, int rotation) {"
                            + " return android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888); }"},
    };
    /** Below 90000, so that the torch is switched through CameraManager; a test may change it. */
    private static final String PLATFORM_FIELD = "public static int SEM_PLATFORM_INT;";
    private static final int PLATFORM_VALUE = 80100;

    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        File out = new File(args[1]);
        File classes = new File(args[2]);
        File marker = new File(classes, "android/os/Build$VERSION.class");
        if (out.isFile() && marker.isFile() && out.lastModified() > in.lastModified()) {
            return;
        }
        ClassPool pool = new ClassPool(true);
        pool.insertClassPath(in.getPath());
        Map<String, byte[]> changed = new HashMap<>();
        for (String[] entry : MEMBERS) {
            CtClass cc = pool.get(entry[0]);
            for (int i = 1; i < entry.length; i++) {
                cc.addMethod(CtNewMethod.make(entry[i], cc));
            }
            changed.put(entry[0].replace('.', '/') + ".class", cc.toBytecode());
        }
        CtClass version = pool.get("android.os.Build$VERSION");
        version.addField(CtField.make(PLATFORM_FIELD, version), CtField.Initializer.constant(PLATFORM_VALUE));
        changed.put("android/os/Build$VERSION.class", version.toBytecode());

        for (Map.Entry<String, byte[]> e : changed.entrySet()) {
            File f = new File(classes, e.getKey());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue());
        }
        out.getParentFile().mkdirs();
        File tmp = new File(out.getPath() + ".tmp");
        try (ZipFile zip = new ZipFile(in); ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp))) {
            for (ZipEntry ze : java.util.Collections.list(zip.entries())) {
                zos.putNextEntry(new ZipEntry(ze.getName()));
                byte[] bytes = changed.get(ze.getName());
                if (bytes != null) {
                    zos.write(bytes);
                } else if (!ze.isDirectory()) {
                    try (InputStream is = zip.getInputStream(ze)) {
                        is.transferTo(zos);
                    }
                }
                zos.closeEntry();
            }
        }
        Files.move(tmp.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}

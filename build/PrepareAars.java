/*
 * Prepares Android library archives for a plain Maven and Robolectric build. For each AAR in the
 * full list, it unpacks jar classes into the main or test class directory. Resources and the
 * manifest go under target/aar/<name>, and picasso and expandablerecyclerview get their names
 * rewritten in both class files and XML. The AAR resource folders and manifest packages are then
 * gathered into one aapt command. Its R sources and resource apk, plus a properties file naming
 * them, are what the tests load. The run depends on the list files in target/ already being
 * written before it starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The build step Maven lacks, run in generate-sources: puts each AAR's classes on the class path
 * (target/classes, or target/test-classes for test-only AARs), renames the old support-library
 * names of the two pre-AndroidX libraries as Jetifier would, and runs aapt to make R and the
 * resource apk that Robolectric reads.
 */
public class PrepareAars {

    /**
     * Pairs are applied in order, first slash form and then dot form. Each old prefix is chosen so
     * it can only match the old name, never a new one written by an earlier pair.
     */
    private static final String[][] RENAMES = {
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
            {"android/support/media/ExifInterface", "androidx/exifinterface/media/ExifInterface"},
            {"android/support/annotation/", "androidx/annotation/"},
    };
    /**
     * Relative to the working directory, so the step must run from the project root.
     */
    private static final Path TARGET = Paths.get("target");

    public static void main(String[] args) throws Exception {
        // AARs in this list are needed at run time. Any AAR that is only in aars-all.txt is
        // treated as test-only.
        List<String> runtime = aars("aars-runtime.txt");
        List<String> extraPackages = new ArrayList<>();
        // This is the base aapt command for the app's own manifest and resources. Each AAR later
        // appends its own -S folder, and --extra-packages is appended last, after every AAR's
        // package is known.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/generated-sources/r", "-F", "target/resources.ap_", "-S", "src/main/res"));
        for (String aar : aars("aars-all.txt")) {
            // For example, "/repo/picasso-2.71828.aar" gives the name "picasso-2.71828". That name
            // is used both for the rename check and for the unpack folder.
            String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
            boolean old = name.startsWith("picasso") || name.startsWith("expandablerecyclerview");
            // All jars of one AAR go to the same directory, and classes from different AARs are
            // merged there. A later file with the same path overwrites an earlier one.
            Path classes = TARGET.resolve(runtime.contains(aar) ? "classes" : "test-classes");
            Path unpacked = TARGET.resolve("aar").resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Every non-directory entry is read fully into memory, even those that neither
                    // branch below writes out.
                    byte[] data = zip.getInputStream(entry).readAllBytes();
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        extractJar(data, classes, old);
                    } else if (path.startsWith("res/") || path.equals("AndroidManifest.xml")) {
                        // Only XML is text-rewritten. Other resources, such as images, are copied
                        // byte for byte.
                        if (old && path.endsWith(".xml")) {
                            data = rename(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        }
                        write(unpacked.resolve(path), data);
                    }
                }
            }
            // This reads back the manifest written above, so every AAR must contain an
            // AndroidManifest.xml or this throws. The first package attribute found is the one
            // taken.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(unpacked.resolve("AndroidManifest.xml")));
            if (m.find()) {
                extraPackages.add(m.group(1));
            }
            // Some AARs have no resources. Passing aapt a -S folder that does not exist is avoided
            // by this check.
            if (Files.isDirectory(unpacked.resolve("res"))) {
                command.add("-S");
                command.add(unpacked.resolve("res").toString());
            }
        }
        command.add("--extra-packages");
        // aapt also writes an R class for each library package, with ids from the same merged
        // table. For example, two packages "a.b" and "c.d" become "a.b:c.d".
        command.add(String.join(":", extraPackages));
        // aapt writes the R sources here, so the folder must exist before it runs.
        Files.createDirectories(TARGET.resolve("generated-sources/r"));
        // inheritIO sends aapt's messages to the build log. A non-zero exit stops the build before
        // the properties file is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // Robolectric looks for this file at com/android/tools/test_config.properties on the test
        // class path. Absolute paths let it find the manifest and apk from any working directory.
        write(TARGET.resolve("test-classes/com/android/tools/test_config.properties"), (
                "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                        + "android_resource_apk=" + TARGET.resolve("resources.ap_").toAbsolutePath() + "\n"
                        + "android_custom_package=com.fenlelix.news\n").getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> aars(String listFile) throws IOException {
        // The file holds paths joined by the platform path separator (":" on Linux), possibly with
        // a trailing newline, which trim removes. An empty file gives an empty list, not a list
        // with one blank path.
        String text = Files.readString(TARGET.resolve(listFile)).trim();
        return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split(File.pathSeparator));
    }

    private static void extractJar(byte[] jar, Path classes, boolean old) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // META-INF is skipped, so each jar's manifest and signature files stay out of the
                // shared class directory.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                byte[] data = in.readAllBytes();
                // Only class files are rewritten, and only for the two renamed libraries. Other
                // jar content is copied as is.
                if (old && entry.getName().endsWith(".class")) {
                    data = renameClass(data);
                }
                write(classes.resolve(entry.getName()), data);
            }
        }
    }

    private static String rename(String text) {
        for (String[] pair : RENAMES) {
            // For example, "Landroid/support/v7/widget/RecyclerView$Adapter;" becomes
            // "Landroidx/recyclerview/widget/RecyclerView$Adapter;", and
            // "android.support.annotation.NonNull" becomes "androidx.annotation.NonNull".
            text = text.replace(pair[0], pair[1]).replace(pair[0].replace('/', '.'), pair[1].replace('/', '.'));
        }
        return text;
    }

    /** Rewrites the CONSTANT_Utf8 entries of the constant pool; the rest is copied unchanged. */
    private static byte[] renameClass(byte[] data) throws IOException {
        // The class file layout is followed only as far as the end of the constant pool. After
        // that, the bytes are copied unchanged.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // These 8 bytes are the magic number and the minor and major version, copied unchanged.
        out.write(in.readNBytes(8));
        // The pool has count - 1 slots numbered from 1. The entry count stays the same, and every
        // later index in the class refers to slots, not byte offsets. So changing a string's
        // length moves nothing that needs fixing.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    byte[] utf = in.readNBytes(in.readUnsignedShort());
                    // ISO-8859-1 maps each byte to one char and back, so the modified UTF-8 bytes
                    // come back unchanged. Because every rename is ASCII, only the ASCII runs that
                    // match are altered.
                    byte[] renamed = rename(new String(utf, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
                    out.writeShort(renamed.length);
                    out.write(renamed);
                    break;
                case 5:
                case 6:
                    // Long and double entries take 8 bytes and two pool slots. That is why i is
                    // advanced once more here.
                    out.write(in.readNBytes(8));
                    i++;
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    // Entries with a single 2-byte index are copied here: class, string, method
                    // type, module and package.
                    out.write(in.readNBytes(2));
                    break;
                case 15:
                    // A method handle is a 1-byte kind followed by a 2-byte index.
                    out.write(in.readNBytes(3));
                    break;
                default:
                    // Every other tag is taken to carry 4 bytes: integer, float, the field and
                    // method refs, name-and-type, and the dynamic entries.
                    out.write(in.readNBytes(4));
            }
        }
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    private static void write(Path path, byte[] data) throws IOException {
        // Parent folders are created on demand. An existing file is overwritten, which is how
        // later jars replace earlier ones.
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }
}

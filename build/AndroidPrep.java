// Build step run by Maven (exec-maven-plugin) before compiling: there is no Android Gradle plugin here.
// It unpacks the AARs onto the class path, rewrites the support-library AARs to androidx with Jetifier,
// makes R with Debian's aapt (v1) and writes Robolectric's test_config.properties.
// Arguments: project folder, build folder, framework-res.apk.

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * main works in two phases. The first unpacks and patches the AARs; it runs once and is guarded by
 * a marker file. The second runs aapt and writes the test config on every call. The static lists
 * only decide which AARs are jetified and in what order their resource folders reach aapt.
 */
public class AndroidPrep {
    /** AARs built on com.android.support, rewritten to androidx before use. */
    static final List<String> SUPPORT_AARS = Arrays.asList("core-0.9.6.0.aar", "library-1.4.2.aar");
    /** Resource folders that overlay others come first (aapt takes the first match). */
    static final List<String> ORDER = Arrays.asList("pictureselector", "BasePopup", "BaseRecyclerViewAdapterHelper",
            "core-0.9.6.0", "library-1.4.2", "easypermissions", "material-", "appcompat-1", "appcompat-resources");

    public static void main(String[] args) throws Exception {
        // The aars folder must already exist under the build folder, because Files.list throws if
        // it is missing; only files ending in .aar are taken from it.
        Path base = Paths.get(args[0]), build = Paths.get(args[1]), aars = build.resolve("aars");
        Path unpacked = build.resolve("aar"), classes = build.resolve("classes");
        // The empty marker is written only after every AAR has been handled, so a run that fails
        // partway repeats the whole first phase next time. While the marker exists, an AAR added
        // later is not unpacked.
        Path done = unpacked.resolve(".done");
        List<Path> aarFiles;
        try (Stream<Path> s = Files.list(aars)) {
            // Sorting by path fixes the order: classes from a later AAR overwrite same-named files
            // from an earlier one in the shared classes folder.
            aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        if (!Files.exists(done)) {
            Files.createDirectories(classes);
            for (Path aar : aarFiles) {
                // The jetified copy keeps its file name, so name() still gives the same folder
                // that the second loop looks up from the original path.
                if (SUPPORT_AARS.contains(aar.getFileName().toString())) aar = jetify(aar, build.resolve("jetified"));
                Path dir = unpacked.resolve(name(aar));
                unzip(aar, dir);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
                // classes.jar and every jar under libs are flattened into the one classes folder.
                for (Path jar : jars) unzipClasses(jar, classes);
                // Only the base values folder is patched; qualified folders such as values-v21 are
                // left as they are.
                if (Files.isDirectory(dir.resolve("res/values"))) fixIds(dir.resolve("res/values"));
            }
            Files.write(done, new byte[0]);
        }
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : aarFiles) {
            Path dir = unpacked.resolve(name(aar));
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt add a package to --extra-packages, which makes aapt
            // write an R class for that package too. Such an AAR must also hold an
            // AndroidManifest.xml, or read throws.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
                // A manifest without a package attribute adds nothing.
                if (m.find()) packages.add(m.group(1));
            }
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
        }
        // Lower rank comes earlier in the -S list. Equal ranks fall back to path order, so the
        // command is the same on each run.
        resDirs.sort(Comparator.comparingInt(AndroidPrep::rank).thenComparing(Path::toString));
        // The app's own res is the first -S, ahead of every AAR folder, so its resources take
        // precedence over library ones. -m with -J writes R.java under package folders, and -F
        // writes the resource archive named in the test config.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[2],
                "-J", build.resolve("generated-sources/r").toString(), "-F", build.resolve("resources.ap_").toString(),
                "--custom-package", "com.dravavel.client", "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.add("--extra-packages");
        // Package names are joined with colons; with no packages the argument is an empty string.
        cmd.add(String.join(":", packages));
        Files.createDirectories(build.resolve("generated-sources/r"));
        // inheritIO sends aapt's output to the build log. A non-zero exit throws before the test
        // config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Robolectric reads this file from the test class path. Its three keys point it at the app
        // manifest, the resource archive built above and the package of R.
        Path config = build.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + build.resolve("resources.ap_"),
                "android_custom_package=com.dravavel.client"), StandardCharsets.UTF_8);
    }

    /**
     * Drops the last four characters, the .aar suffix: library-1.4.2.aar gives library-1.4.2.
     */
    static String name(Path aar) {
        String n = aar.getFileName().toString();
        return n.substring(0, n.length() - 4);
    }

    /**
     * The name tested is the unpacked AAR folder, the parent of res, and its rank is the index of
     * the first ORDER entry that prefixes it. A name starting material- gives 6, and one starting
     * appcompat-resources gives 8 because appcompat-1 does not prefix it. Unlisted names get 50,
     * and names starting core-1 get 99, which places them last.
     */
    static int rank(Path res) {
        String n = res.getParent().getFileName().toString();
        for (int i = 0; i < ORDER.size(); i++) if (n.startsWith(ORDER.get(i))) return i;
        return n.startsWith("core-1") ? 99 : 50;
    }

    /**
     * Runs Jetifier with its default config on the single AAR and writes the result into outDir
     * under the same file name, returning that path.
     */
    @SuppressWarnings("deprecation")
    static Path jetify(Path aar, Path outDir) throws IOException {
        Files.createDirectories(outDir);
        Path out = outDir.resolve(aar.getFileName());
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        processor.transform2(Collections.singleton(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    /** aapt v1 takes ids only as {@code <item type="id" name="x"/>} in values. */
    static void fixIds(Path values) throws IOException {
        try (Stream<Path> s = Files.list(values)) {
            // Only the top level of the folder is listed, and each .xml file there is checked.
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                // Both the self-closing form and an empty open-close pair become an item tag; for
                // example, <id name="foo"></id> turns into <item type="id" name="foo"/>. Tags
                // carrying any attribute besides name do not match and stay unchanged.
                String xml = read(f), fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // A file is written back only when a replacement changed it.
                if (!fixed.equals(xml)) Files.write(f, fixed.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static String read(Path f) throws IOException {
        return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    }

    /**
     * Extracts every entry below dir. Parent folders are created for each file because an archive
     * need not list its folders as entries. Files.copy stops at the end of the current entry, and
     * existing files are replaced.
     */
    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Folder entries are skipped because each file's parent is created anyway, and
                // META-INF entries are left out of the shared classes folder.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path target = classes.resolve(e.getName()).normalize();
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

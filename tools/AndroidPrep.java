import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android build steps that Maven has no plugin for. exec-maven-plugin runs this
 * (java source-file mode, Jetifier on the class path) from the project folder at
 * generate-sources, after maven-dependency-plugin copied the dependencies to
 * target/deps (compile + runtime, jars and AARs) and target/test-aars.
 *
 *  1. Jetifies every dependency outside androidx / material that still refers to
 *     android.support.* (what Gradle does with android.enableJetifier=true).
 *  2. Unpacks the AARs. Their classes.jar and libs/*.jar, and the jetified jars,
 *     are extracted into target/classes (test AARs into target/test-classes), where
 *     javac and surefire see them ahead of the originals.
 *  3. Makes AAR resources (written for aapt2) acceptable to Debian's aapt (v1).
 *  4. Runs aapt: R.java for the app and every AAR package into
 *     target/generated-sources/r, and the resource APK target/resources.ap_.
 *  5. Writes com/android/tools/test_config.properties for Robolectric.
 */
public class AndroidPrep {
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
        Path classes = TARGET.resolve("classes");
        Path testClasses = TARGET.resolve("test-classes");
        Path unpacked = TARGET.resolve("aar");
        Path rJava = TARGET.resolve("generated-sources/r");
        deleteTree(unpacked);
        deleteTree(rJava);
        deleteTree(TARGET.resolve("jetified"));
        Files.createDirectories(rJava);

        List<Path> deps = list(TARGET.resolve("deps"));
        Map<Path, Path> jetified = jetify(deps);

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path dep : deps) {
            Path file = jetified.getOrDefault(dep, dep);
            String name = dep.getFileName().toString();
            if (name.endsWith(".aar")) {
                Path dir = unpacked.resolve(name.substring(0, name.length() - 4));
                unzip(file, dir);
                extractClasses(dir, classes);
                packages.add(packageOf(dir.resolve("AndroidManifest.xml")));
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) {
                    fixResourcesForAapt1(res);
                    resDirs.add(res.toString());
                }
            } else if (jetified.containsKey(dep)) {
                unzip(file, classes);
            }
        }
        for (Path aar : list(TARGET.resolve("test-aars"))) {
            Path dir = unpacked.resolve("test-" + aar.getFileName());
            unzip(aar, dir);
            extractClasses(dir, testClasses);
        }

        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "-M", manifest.toString(), "-I", FRAMEWORK_RES,
                "-J", rJava.toString(), "-F", TARGET.resolve("resources.ap_").toString(),
                "-S", "src/main/res"));
        for (String res : resDirs) {
            aapt.add("-S");
            aapt.add(res);
        }
        if (Files.isDirectory(Paths.get("src/main/assets"))) {
            aapt.addAll(Arrays.asList("-A", "src/main/assets"));
        }
        // the app's views read com.lorsator.emapp.R.styleable: R is generated there too
        packages.add("com.lorsator.emapp");
        if (!packages.isEmpty()) {
            aapt.addAll(Arrays.asList("--extra-packages", String.join(":", packages)));
        }
        int rc = new ProcessBuilder(aapt).inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed with exit code " + rc);
        }

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_resource_apk=" + TARGET.resolve("resources.ap_"),
                "android_merged_manifest=" + manifest,
                "android_custom_package=" + packageOf(manifest)));
    }

    /** Jetifies the non-AndroidX dependencies; returns original -> jetified for those that changed. */
    static Map<Path, Path> jetify(List<Path> deps) throws IOException {
        Path out = TARGET.resolve("jetified");
        Files.createDirectories(out);
        Set<FileMapping> todo = new HashSet<>();
        for (Path dep : deps) {
            String name = dep.getFileName().toString();
            if (!name.startsWith("androidx.") && !name.startsWith("com.google.android.material.")) {
                todo.add(new FileMapping(dep.toFile(), out.resolve(name).toFile()));
            }
        }
        // config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing,
        // allowAmbiguousPackages, stripSignatures, dataBindingVersion, timestampsPolicy
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        processor.transform2(todo, false, false); // copyUnmodifiedLibsAlso=false: only changed ones are written
        return todo.stream().filter(m -> m.getTo().exists()).collect(Collectors.toMap(
                m -> m.getFrom().toPath(), m -> m.getTo().toPath()));
    }

    static void extractClasses(Path aarDir, Path into) throws IOException {
        if (Files.exists(aarDir.resolve("classes.jar"))) {
            unzip(aarDir.resolve("classes.jar"), into);
        }
        for (Path jar : list(aarDir.resolve("libs"))) {
            unzip(jar, into);
        }
    }

    /** aapt2 accepts these, aapt (v1) does not. */
    static void fixResourcesForAapt1(Path res) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path xml : xmls) {
            String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
            String fixed;
            if (xml.getParent().getFileName().toString().startsWith("values")) {
                fixed = text
                        // <id name="x"/> -> <item type="id" name="x"/>
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        // a framework attr re-declared with a format inside declare-styleable
                        .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
            } else {
                // forward references to ids declared later in the same file
                fixed = text.replace("\"@id/", "\"@+id/");
            }
            if (!fixed.equals(text)) {
                Files.write(xml, fixed.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static String packageOf(Path manifest) throws IOException {
        Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path to = into.resolve(e.getName()).normalize();
                if (!to.startsWith(into)) {
                    throw new IOException("bad entry " + e.getName() + " in " + zip);
                }
                if (e.isDirectory()) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Collections.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}

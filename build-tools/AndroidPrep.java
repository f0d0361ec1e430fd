/*
 * Turns the project's AAR dependencies and resources into the inputs a Maven build needs, in one
 * fixed order. main drives everything. Each AAR is unpacked first, because aapt needs each
 * library's res folder. The single aapt run then produces the app's R.txt, which supplies the ids
 * for every library's R. The Robolectric properties come last and point at aapt's output. base and
 * build are static fields that main sets before the helpers read them. The unpacked AARs under
 * build/aars are reused from run to run.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling: unpacks the AAR libraries (classes into the class
 * folders, res aside), runs Debian's aapt on the app's and the libraries' res to make the app's R
 * and resources.ap_, writes each library package's R from its R.txt with the app's ids, and writes
 * Robolectric's test_config.properties.
 * Arguments: project dir, build dir, framework-res.apk.
 */
public class AndroidPrep {
    /**
     * Set once at the top of main; unpack reads build, so the helpers can't run before main has
     * set it.
     */
    static Path base, build;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        build = Paths.get(args[1]);
        String framework = args[2];
        List<String> mainAars = readList(build.resolve("aars-main.txt"));
        List<String> testAars = new ArrayList<>(readList(build.resolve("aars-test.txt")));
        // An AAR on both lists is unpacked only for the main folder; its classes aren't copied
        // into test-classes as well.
        testAars.removeAll(mainAars);

        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        Map<String, Path> libs = new LinkedHashMap<>();
        // The key is the library's manifest package, or null. AARs that share a package, or
        // several without a manifest, end up as one entry holding the last one's folder, while the
        // entry keeps its first position in the insertion order.
        for (String aar : mainAars) libs.put(unpack(aar, classes), build.resolve("aars").resolve(name(aar)));
        for (String aar : testAars) unpack(aar, testClasses);

        Path gen = build.resolve("generated-sources/r"), out = build.resolve("aapt");
        Files.createDirectories(gen);
        Files.createDirectories(out);
        // -m creates the package folders under -J, and --output-text-symbols writes R.txt into
        // out. --auto-add-overlay lets the later -S folders add resources the app's res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-J", gen.toString(), "--output-text-symbols", out.toString(),
                "-F", out.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        // Library res folders go after the app's res; aapt takes the first match from left to
        // right, so the app's resources win over a library's.
        for (Path lib : libs.values()) {
            if (Files.isDirectory(lib.resolve("res"))) {
                cmd.add("-S");
                cmd.add(lib.resolve("res").toString());
            }
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // aapt's output goes to the build log. A failed run stops the build before R.txt is read.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> appIds = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            // The split limit of 4 keeps a styleable value whole: "int[] styleable Foo { 0x1, 0x2
            // }" gives the key "styleable Foo" and the value "{ 0x1, 0x2 }".
            String[] f = line.split(" ", 4);
            appIds.put(f[1] + " " + f[2], f[3]);
        }
        String appPackage = manifestPackage(base.resolve("src/main/AndroidManifest.xml"));
        // Seeded with the app's package, so a library that shares it can't overwrite the R that
        // aapt wrote; add returns false for any package already written.
        Set<String> done = new HashSet<>(Set.of(appPackage));
        for (Map.Entry<String, Path> lib : libs.entrySet()) {
            Path rtxt = lib.getValue().resolve("R.txt");
            // A library is skipped when it has no package, when its package is already done, or
            // when it has no R.txt.
            if (lib.getKey() == null || !done.add(lib.getKey()) || !Files.exists(rtxt)) continue;
            writeLibraryR(lib.getKey(), Files.readAllLines(rtxt), appIds, gen);
        }

        Path config = build.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.createDirectories(build.resolve("tmp"));
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + out.resolve("resources.ap_")
                + "\nandroid_custom_package=" + appPackage + "\n");
    }

    static List<String> readList(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        String text = Files.readString(file).trim();
        // A missing or blank file gives an empty list; otherwise entries are split on the platform
        // path separator, ':' or ';'.
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    static String name(String aar) {
        // For example, "libs/foo-1.2.aar" gives "foo-1.2", which is also the library's folder
        // under build/aars.
        return Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
    }

    /** Unzips an AAR under build/aars, copies its classes into the given folder; returns its package. */
    static String unpack(String aar, Path classes) throws IOException {
        Path dir = build.resolve("aars").resolve(name(aar));
        // The .done marker is created only after unzipping and patching, so an interrupted unpack
        // is redone on the next run. The classes below are copied again on every run.
        if (!Files.exists(dir.resolve(".done"))) {
            unzip(Files.newInputStream(Paths.get(aar)), dir);
            patchRes(dir.resolve("res"));
            Files.createFile(dir.resolve(".done"));
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                s.forEach(jars::add);
            }
        }
        // All jars are unzipped into the same folder with replacement, so a class that appears in
        // two jars ends up as the later jar's copy.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classes);
        Path manifest = dir.resolve("AndroidManifest.xml");
        // Null when the AAR has no manifest or the manifest has no package attribute.
        return Files.exists(manifest) ? manifestPackage(manifest) : null;
    }

    /** aapt v1 reads no {@code <id name>} shorthand in values files: write it out as an item. */
    static void patchRes(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path dir : dirs) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
                    for (Path f : files) {
                        String xml = Files.readString(f);
                        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>. The
                        // pattern only matches a self-closing tag whose only attribute is name.
                        String fixed = xml.replaceAll("<id (name=\"[^\"]+\")\\s*/>", "<item type=\"id\" $1/>");
                        // Only changed files are rewritten.
                        if (!fixed.equals(xml)) Files.writeString(f, fixed);
                    }
                }
            }
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path target = to.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the target folder, such as "../x", is
                // skipped, and so is everything under META-INF/.
                if (!target.startsWith(to) || e.getName().startsWith("META-INF/")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Copying from the ZipInputStream reads only the current entry's bytes.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // A plain text search: the first package="..." anywhere in the file wins, with no XML
        // parsing.
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** A library's R with the app's ids; symbols the app's resources lack get 0 (or an empty array). */
    static void writeLibraryR(String pkg, List<String> rtxt, Map<String, String> appIds, Path gen) throws IOException {
        // The TreeMap sorts the nested classes by type name, for example attr, id, string.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rtxt) {
            String[] f = line.split(" ", 4);
            // Lines with fewer than four fields, such as blank lines, are skipped.
            if (f.length < 4) continue;
            // The value comes from the app's id for the same type and name. For example, the
            // library line "int string title 0x7f0e0001" gets the app's 0x7f0f0020; a name the app
            // lacks gets 0, or { } for int[].
            String value = appIds.getOrDefault(f[1] + " " + f[2], f[0].equals("int[]") ? "{ }" : "0");
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static final ").append(f[0]).append(' ').append(f[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("  public static final class ").append(t.getKey()).append(" {\n")
                    .append(t.getValue()).append("  }\n");
        }
        // For example, the package a.b gives gen/a/b/R.java.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n"));
    }
}

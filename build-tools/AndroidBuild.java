/*
 * Turns a folder of AAR archives, grouped into scope subfolders, into the inputs of an Android
 * resource build. Each AAR is extracted, and its code jars are expanded into the matching target
 * class folder. Outside the test scope, the AAR's manifest package, its application children and
 * its non-empty res folder are also collected. main then splices the collected children into the
 * project manifest, fills in the applicationId placeholder, writes the result under target and
 * runs aapt with every collected res folder as an overlay. The three accumulators fill in scope
 * order and then in sorted file-name order, which fixes the order of the -S arguments.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied, puts their
 * classes on the class path, merges their manifests into target/AndroidManifest.xml and runs aapt to make R and
 * target/resources.ap_ for Robolectric.
 * Usage: java build-tools/AndroidBuild.java <basedir> <aar dir>
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path aars = Paths.get(args[1]);
        Path target = base.resolve("target");
        Path unpacked = target.resolve("aar-unpacked");
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        StringBuilder appChildren = new StringBuilder();
        // Each pair maps an AAR subfolder to the target folder its classes are expanded into;
        // test-scope classes go to test-classes, apart from the main ones.
        String[][] scopes = {{"compile", "classes"}, {"runtime", "classes"}, {"provided", "classes"}, {"test", "test-classes"}};
        for (String[] scope : scopes) {
            Path dir = aars.resolve(scope[0]);
            if (!Files.isDirectory(dir)) continue;
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
                for (Path p : ds) files.add(p);
            }
            // Sorting makes the order the same on every run: which file wins when two jars hold
            // the same entry name, and the order of the res overlays.
            Collections.sort(files);
            for (Path aar : files) {
                // Example: foo-1.2.aar is extracted to target/aar-unpacked/foo-1.2.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = unpacked.resolve(name);
                unzip(aar, out);
                Path classesOut = target.resolve(scope[1]);
                if (Files.exists(out.resolve("classes.jar"))) unzip(out.resolve("classes.jar"), classesOut);
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path jar : ds) unzip(jar, classesOut);
                    }
                }
                // Test-scope AARs contribute classes only; their manifests and resources are not
                // merged.
                if (scope[0].equals("test")) continue;
                Path manifest = out.resolve("AndroidManifest.xml");
                if (Files.exists(manifest)) {
                    String text = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                    // A package named by several AARs is kept once.
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                    // Group 2 is the text between the application tags and is null for a
                    // self-closed tag; DOTALL lets it span lines, and the lazy match stops at the
                    // first closing tag.
                    Matcher app = Pattern.compile("<application[^>]*?(/>|>(.*?)</application>)", Pattern.DOTALL).matcher(text);
                    if (app.find() && app.group(2) != null) {
                        // Removes each tools: attribute with its leading whitespace, so `
                        // tools:node="merge"` disappears from the copied children.
                        appChildren.append(app.group(2).replaceAll("\\s+tools:[A-Za-z]+=\"[^\"]*\"", "")).append('\n');
                    }
                }
                Path res = out.resolve("res");
                // Empty res folders get no -S argument.
                if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) resDirs.add(res.toString());
            }
        }

        String manifest = new String(Files.readAllBytes(base.resolve("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        // The package is "" when the project manifest has no package attribute.
        String pkg = pm.find() ? pm.group(1) : "";
        // The project manifest must contain </application>; otherwise end is -1 and substring
        // throws.
        int end = manifest.lastIndexOf("</application>");
        manifest = manifest.substring(0, end) + appChildren + manifest.substring(end);
        // Replacement runs after the splice, so library children that use ${applicationId} also
        // get the project package.
        manifest = manifest.replace("${applicationId}", pkg);
        Files.createDirectories(target);
        Files.write(target.resolve("AndroidManifest.xml"), manifest.getBytes(StandardCharsets.UTF_8));

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m with -J writes R.java under rDir, --auto-add-overlay lets overlays add resources the
        // base res lacks, and -I supplies the framework resources that android: references resolve
        // against.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", target.resolve("AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // The project's own package is removed so --extra-packages lists only library packages,
        // joined by ':'; with none left it gets "".
        packages.remove(pkg);
        cmd.addAll(Arrays.asList("-J", rDir.toString(), "--extra-packages", String.join(":", packages),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to this process's console; a non-zero exit code fails the
        // build and reports that code.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Entries whose names resolve outside dest after normalising, such as ../x, are
                // skipped.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry's bytes; REPLACE_EXISTING lets a later archive
                    // overwrite a file that an earlier one wrote.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}

// Does for this Maven build what the Android Gradle plugin does before compiling: unpacks the AARs that
// Maven copied into target/aars, has AndroidX's data binding generator process the layouts and write the
// binding base classes, and has aapt2 make R and the resource apk that Robolectric loads.
// Arguments: the project folder, the app's package, framework-res.apk.
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Prepare {
    public static void main(String[] args) throws Exception {
        // The first argument is made absolute, so every path handed to aapt2 below is absolute.
        Path base = Path.of(args[0]).toAbsolutePath();
        String pkg = args[1];
        Path target = base.resolve("target"), work = target.resolve("android");
        Path gen = target.resolve("generated-sources/android"), classes = target.resolve("classes");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), apk = work.resolve("resources.ap_");

        // The link command grows through the loop as each AAR's compiled resources are appended as
        // -R overlays. It runs once at the end, after the app's own resources are added.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", args[2], "--manifest", manifest.toString(),
                "-A", base.resolve("src/main/assets").toString(), "--auto-add-overlay", "--java", gen.toString(),
                "-o", apk.toString()));
        // These are the libraries' manifest packages, later joined with ':' into --extra-packages
        // so aapt2 also writes an R class for each library package.
        List<String> packages = new ArrayList<>();
        List<File> classLogs = new ArrayList<>();
        Path compiled = Files.createDirectories(work.resolve("compiled"));
        Path artifacts = Files.createDirectories(work.resolve("dependency-artifacts"));
        Pattern packageAttribute = Pattern.compile("package=\"([^\"]+)\"");
        // The list helper sorts the AARs, so they are processed in a fixed order. A class file
        // present in two AARs ends up as the later one's copy in classes, since each copy replaces
        // the existing file.
        for (Path aar : list(target.resolve("aars"))) {
            // For example, target/aars/foo-1.0.aar unpacks into target/android/aar/foo-1.0.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = work.resolve("aar").resolve(name);
            unzip(aar, dir);
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes);
            for (Path jar : list(dir.resolve("libs"))) unzip(jar, classes);
            // Only the first package="…" match counts. readString throws if the AAR has no
            // AndroidManifest.xml.
            Matcher m = packageAttribute.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
            if (Files.isDirectory(dir.resolve("res"))) {
                Path zip = compiled.resolve(name + ".zip");
                // Each library with a res folder compiles into its own zip, for example
                // compiled/foo-1.0.zip.
                run("aapt2", "compile", "--dir", dir.resolve("res").toString(), "-o", zip.toString());
                link.addAll(List.of("-R", zip.toString()));
            }
            // The setter stores of the data binding libraries, which the annotation processor reads
            for (Path file : list(dir.resolve("data-binding"))) {
                // The copy is flat, so same-named files from different AARs overwrite each other
                // here.
                Files.copy(file, artifacts.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            if (Files.isDirectory(dir.resolve("data-binding-base-class-log"))) {
                classLogs.add(dir.resolve("data-binding-base-class-log").toFile());
            }
        }

        // Layouts with <layout> roots become plain layouts for aapt2, plus layout-info files.
        Path res = work.resolve("res"), info = work.resolve("layout-info"), log = work.resolve("log");
        JavaFileWriter writer = new DataBindingBuilder().createJavaFileWriter(gen.toFile());
        LayoutXmlProcessor layouts = new LayoutXmlProcessor(pkg, writer, file -> file, true);
        // Layouts are read from src/main/res and the processed copies are written to
        // work/android/res. That output folder is what aapt2 compiles below, not the source
        // folder.
        layouts.processResources(new LayoutXmlProcessor.ResourceInput(false, base.resolve("src/main/res").toFile(),
                res.toFile()), false, true);
        // The layout-info files must exist before BaseDataBinder runs, because it reads them from
        // the info folder.
        layouts.writeLayoutInfoFiles(info.toFile());
        Files.createDirectories(log);
        // The final lambda answers pkg for any type and name it is asked about.
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(List.of(), List.of(), info.toFile(), classLogs,
                work.resolve("class-log").toFile(), log.toFile(), pkg, false, null, true, false, true)),
                (type, name) -> pkg).generateAll(writer);

        Path app = compiled.resolve("app.zip");
        run("aapt2", "compile", "--dir", res.toString(), "-o", app.toString());
        // app.zip goes last among the -R overlays. With no AARs, --extra-packages receives an
        // empty string.
        link.addAll(List.of("-R", app.toString(), "--extra-packages", String.join(":", packages)));
        // This writes the R sources into generated-sources/android and the resource apk to
        // target/android/resources.ap_.
        run(link.toArray(new String[0]));

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The written file holds three lines, for example android_custom_package=<pkg>. The
        // manifest entry points straight at src/main/AndroidManifest.xml.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + pkg + "\n");
    }

    private static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty list, so AARs without libs or data-binding folders are
        // simply skipped.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    private static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // Directory entries are skipped because createDirectories makes each file's parent
            // folders as that file is written.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                // normalize collapses "." and ".." segments in the entry name before the file is
                // written.
                Path out = to.resolve(entry.getName()).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows the tool's output on this console. Any nonzero exit stops the whole
        // preparation, and the message carries the full command line.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }
}

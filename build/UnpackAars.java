import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** java build/UnpackAars.java <dir with *.aar> <classes out dir> <res out dir>
 *  Merges classes.jar and libs/*.jar of every AAR into one class folder (kotlin_module files renamed per AAR,
 *  META-INF/services joined; files of an earlier run are replaced), unpacks res/ and AndroidManifest.xml to <res out>/<aar name>/ (values rewritten
 *  for aapt v1), and writes <res out>/aapt-args.txt: "-S <res dir>... --extra-packages <lib packages>". */
public class UnpackAars {
  public static void main(String[] a) throws IOException {
    Path in = Paths.get(a[0]), classes = Paths.get(a[1]), resOut = Paths.get(a[2]);
    StringBuilder resArgs = new StringBuilder();
    java.util.TreeSet<String> packages = new java.util.TreeSet<>();
    java.util.Map<Path, String> services = new java.util.HashMap<>();
    try (DirectoryStream<Path> aars = Files.newDirectoryStream(in, "*.aar")) {
      for (Path aar : aars) {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
          for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
              merge(new ZipInputStream(z), classes, name + "-" + n.replace('/', '_'), services);
            } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
              Path t = resOut.resolve(name).resolve(n);
              Files.createDirectories(t.getParent());
              byte[] b = z.readAllBytes();
              if (n.startsWith("res/values")) b = fixValues(new String(b, "UTF-8")).getBytes("UTF-8");
              if (n.equals("AndroidManifest.xml")) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(new String(b, "UTF-8"));
                if (m.find()) packages.add(m.group(1));
              }
              Files.write(t, b);
            }
          }
        }
        if (Files.isDirectory(resOut.resolve(name).resolve("res"))) resArgs.append(" -S ").append(resOut.resolve(name).resolve("res").toAbsolutePath());
      }
    }
    for (java.util.Map.Entry<Path, String> e : services.entrySet()) Files.writeString(e.getKey(), e.getValue());
    Files.writeString(resOut.resolve("aapt-args.txt"), resArgs + " --extra-packages " + String.join(":", packages));
  }

  /** aapt v1 (Android 10) knows no <id name=".."/> tag and framework-res (API 29) has no android:lStar. */
  static String fixValues(String s) {
    return s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
  }

  static void merge(ZipInputStream jar, Path out, String tag, java.util.Map<Path, String> services) throws IOException {
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/") && (n.endsWith(".SF") || n.endsWith(".RSA"))) continue;
      if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) n = "META-INF/" + tag + ".kotlin_module";
      Path t = out.resolve(n);
      Files.createDirectories(t.getParent());
      if (n.startsWith("META-INF/services/")) {
        services.merge(t, new String(jar.readAllBytes(), "UTF-8") + "\n", String::concat);
      } else {
        Files.copy(jar, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}

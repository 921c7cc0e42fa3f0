// Build step: unpacks the classes.jar of each AAR in a folder into a class folder, since Maven puts no
// AAR on a class path. Run by exec-maven-plugin as: java UnpackAars.java AAR_FOLDER CLASS_FOLDER
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[1]);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Path.of(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile());
                     InputStream jar = zip.getInputStream(zip.getEntry("classes.jar"));
                     ZipInputStream classes = new ZipInputStream(jar)) {
                    for (ZipEntry entry; (entry = classes.getNextEntry()) != null; ) {
                        Path out = target.resolve(entry.getName());
                        if (entry.isDirectory())
                            continue;
                        Files.createDirectories(out.getParent());
                        Files.copy(classes, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}

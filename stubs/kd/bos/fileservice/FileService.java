// Stand-in for the host platform's file service: files kept under a local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {

    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    /** Opens the file at the given path, read below the folder (a leading "/" is dropped). */
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(root.resolve(path.replaceFirst("^/+", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

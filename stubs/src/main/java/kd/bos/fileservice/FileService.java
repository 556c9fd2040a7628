/* Stand-in of the kd.bos platform: a file service; files lie under a folder of the temp directory, by path. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(String name) {
        try {
            root = Files.createTempDirectory("kd-" + name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }

    public boolean exists(String path) {
        return path != null && !path.isEmpty() && Files.isRegularFile(file(path));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long getFileSize(String path) {
        try {
            return Files.size(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            if (exists(path)) {
                Files.delete(file(path));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String upload(FileItem item) {
        try {
            Files.createDirectories(file(item.getPath()).getParent());
            Files.copy(item.getInputStream(), file(item.getPath()), StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }
}

package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import com.facebook.common.internal.Preconditions;

import javax.annotation.Nullable;

public class FileUtils {
  /**
   * Makes sure a directory exists at the given path, deleting a file that is in the way.
   *
   * @throws DirectoryCreateException if the file in the way can't be deleted or the directory can't be created
   */
  public static void ensureDirectory(File dir) throws DirectoryCreateException {
    // A plain file at this path is deleted so the directory can take its place; an existing
    // directory returns at once.
    if (dir.exists()) {
      if (dir.isDirectory()) return;
      if (!dir.delete()) throw new DirectoryCreateException(dir.getAbsolutePath(), new FileDeleteException(dir.getAbsolutePath()));
    }
    // mkdirs returns false when the directory already exists, so the isDirectory check keeps a
    // directory created meanwhile from counting as a failure.
    if (!dir.mkdirs() && !dir.isDirectory()) throw new DirectoryCreateException(dir.getAbsolutePath());
  }

  /**
   * Renames the first file to the second, deleting the destination first.
   *
   * @throws RenameFailedException if the rename failed
   */
  public static void renameFile(File file, File destination) throws RenameFailedException {
    Preconditions.checkNotNull(file);
    Preconditions.checkNotNull(destination);
    // The result is ignored; a destination still present after a failed rename is reported below
    // as FileDeleteException.
    destination.delete();
    if (file.renameTo(destination)) return;
    IOException exception = null;
    // Cause, checked in order: destination still present, then missing parent, then missing
    // source; otherwise the exception has no cause.
    if (!destination.exists()) {
      if (!file.getParentFile().exists()) {
        exception = new ParentNotFoundException(file.getAbsolutePath());
      } else if (!file.exists()) {
        exception = new FileNotFoundException(file.getAbsolutePath());
      } else {
        exception = null;
      }
    } else {
      exception = new FileDeleteException(destination.getAbsolutePath());
    }
    throw new RenameFailedException("Unknown error renaming " + file.getAbsolutePath() + " to " + destination.getAbsolutePath(), exception);
  }

  /** Thrown when renaming a file fails */
  public static class RenameFailedException extends IOException {
    public RenameFailedException(String message, @Nullable Throwable cause) {
      super(message);
      initCause(cause);
    }
  }
  public static class DirectoryCreateException extends IOException {
    public DirectoryCreateException(String file) {
      super(file);
    }
    public DirectoryCreateException(String file, Throwable cause) {
      super(file);
      initCause(cause);
    }
  }
  public static class FileDeleteException extends IOException {
    public FileDeleteException(String name) {
      super(name);
    }
  }
  public static class ParentNotFoundException extends FileNotFoundException {
    public ParentNotFoundException(String name) {
      super(name);
    }
  }
}

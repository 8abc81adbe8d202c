/*
 * Stand-in for the maker's tecgraf.javautils.core.io.FileUtils, which is not
 * to be had here: only the member that the validator calls, written from its
 * callers.
 */
package tecgraf.javautils.core.io;

import java.io.File;

public class FileUtils {

	// Deletes a file, or a folder with everything in it.
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

}

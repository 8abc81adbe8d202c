/*
 * Copies one file and logs any failure instead of throwing.
 */
package validations.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ValidatorUtils {

	/**
	 * Returns false when the destination exists and overwrite is false, or when the copy throws
	 * IOException; REPLACE_EXISTING lets overwrite replace an existing file.
	 */
	public static boolean copyFile(File from, File to, ValidatorLogger logger,
		boolean overwrite) {

		if (to.exists() && !overwrite) {
			logger.severe("O arquivo '" + to.getPath() + "' já existe.");
			return false;
		}
		try {
			Files.copy(from.toPath(), to.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e) {
			logger.exception("Erro copiando o arquivo '" + from.getPath()
				+ "' para '" + to.getPath() + "'.", e);
			return false;
		}
	}

}

/*
 * Migrates persisted user records from a single "mail" string to an "emails" string array. init
 * reads every file in the users directory as a serialized Hashtable into memory. validate checks
 * those tables. applyPatch converts them and writes each changed one back to a file named after
 * its login. backupData and restoreBackup copy the directory to a temporary subdirectory and back.
 * Every other method uses fields that init sets (usersDir, usersBkpPath, fileExtension,
 * usersAttributes, terminate), so init has to run first.
 */
package validations;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import tecgraf.javautils.core.io.FileUtils;

import validations.util.ValidatorUtils;

public class UserMail2EmailsValidation extends AbstractValidation {
	
	private static final String USERS_DIR_PROPERTY = "UsersData.directory";
	
	/**
	 * Starts with a separator so that appending it to the temp directory path gives a proper
	 * subpath.
	 */
	private static final String BKP_USER_SUBDIR = File.separator
		+ "persistency"+ File.separator + "users";
	
	private static final String OLD_EMAIL_ATTRIBUTE_KEY = "mail";
	private static final String NEW_EMAIL_ATTRIBUTE_KEY = "emails";
	private static final String LOGIN_ATTRIBUTE_KEY = "login";
	
	/**
	 * Taken from the first listed file and reused in applyPatch to rebuild each user's file name.
	 */
	private String fileExtension;
	private File usersDir;
	private String usersBkpPath;
	/**
	 * One table per user file, in listing order; applyPatch edits these tables in place before
	 * writing them out.
	 */
	private List<Hashtable<String, Object>> usersAttributes;
	
	// control variables
	private boolean terminate = false;

	/**
	 * Set only together with terminate in init; getSuccessMessage appends it to the interruption
	 * message.
	 */
	private String warning = null;
	

	@SuppressWarnings("unchecked")
	@Override
	protected boolean init() {

		// A missing property still returns true, as does a missing directory below. With terminate
		// set, validate succeeds without any file being read.
		String usersDirPath = getMandatorySystemProperty(USERS_DIR_PROPERTY);
		if (usersDirPath == null) {
			this.terminate = true;
			this.warning = String.format(""
				+ "Devido a ausência da propriedade %s, considerou-se que esse "
				+ "é um novo servidor e devido a isso, o diretório de "
				+ "persistência dos usuários não existe.", USERS_DIR_PROPERTY);
			return true;
		}
		
		this.usersDir =  new File(usersDirPath);
		if (!this.usersDir.exists()) {
			// can occur if the system property has an invalid path
			this.terminate = true;
			this.warning = String.format(""
				+ "Devido a inexistência do diretório '%s' de persistência dos "
				+ "usuários, considerou-se que esse é um novo servidor ou a "
				+ "propriedade %s está apontando para o diretório errado.",
				this.usersDir.getAbsolutePath(), USERS_DIR_PROPERTY);
			return true;
		}

		this.usersAttributes = new ArrayList<Hashtable<String,Object>>();
		this.usersBkpPath = this.getTempDirPath() + BKP_USER_SUBDIR;

		File[] usersFiles = this.usersDir.listFiles();
		// With no files, the list stays empty and fileExtension stays null, so validate passes and
		// applyPatch writes nothing.
		if ((usersFiles == null) || (usersFiles.length == 0)) {
			String path = this.usersDir.getAbsolutePath();
			logger.fine("Nada a fazer na persistência em: " + path);
			return true;
		}
		
		// assumes all user files share the extension of the first one
		String firstUserFileName = usersFiles[0].getName();
		// Takes the text after the last dot, as a login may hold dots; a name without a dot fails.
		int extensionDot = firstUserFileName.lastIndexOf('.');
		if (extensionDot < 0) {
			logger.severe("O arquivo de usuário '" + usersFiles[0].getPath()
				+ "' não tem extensão.");
			return false;
		}
		// For example, "j.doe.dat" gives "dat", and "alice.dat" gives "dat".
		this.fileExtension = firstUserFileName.substring(extensionDot + 1).trim();
		
		/* Loading all files */
		int inx = 0;
		try {
			while (inx < usersFiles.length) {
				File aUserFile = usersFiles[inx++];
				ObjectInputStream in = null;
				// kept apart so that it is closed even when the stream header cannot be read
				FileInputStream fileIn = null;
				// Any read or cast failure propagates to the outer catches and stops the loop, so
				// one bad file fails the whole init.
				try {
					fileIn = new FileInputStream(aUserFile);
					in = new ObjectInputStream(new DataInputStream(
						new BufferedInputStream(fileIn)));
					Hashtable<String, Object> attributes =
						(Hashtable<String, Object>) in.readObject();
					this.usersAttributes.add(attributes);
				}
				finally {
					// Closing the underlying file stream releases the handle; the object stream
					// wrapping it is never closed on its own.
					if (fileIn != null) {
						try {
							fileIn.close();
						}
						catch (IOException e) {
							logger.exception("Erro fechando o arquivo de "
								+ "usuário '" + aUserFile.getPath() + "'.", e);
							return false;
						}
					}
				}
			}
		}
		// inx was already advanced past the file being read
		catch (FileNotFoundException e) {
			logger.exception("O arquivo de usuário '" 
				+ usersFiles[inx - 1].getPath() + "' não foi encontrado.", e);
			return false;
		}
		catch (IOException e) {
			logger.exception("Erro tentando ler o arquivo de usuário '"
				+ usersFiles[inx - 1].getPath() + "'.", e);
			return false;
		}
		catch (ClassNotFoundException e) {
			logger.exception("Erro tentando ler o arquivo de usuário '" 
				+ usersFiles[inx - 1].getPath() + "'.", e);
			return false;
		}
		
		return true;
	}


	@Override
	protected String getStartMessage() {
		String oldType = "MAIL:String";
		String newType = "EMAILS:String[]";
		return "Transformando o atributo " + oldType + " em " + newType
			+ " nos usuários.";
	}


	@Override
	protected void getSpecificFailureMessage(Status status,
		List<String> errors) {

		// Any status not named here is reported as invalid, with its name.
		switch (status) {

			case VALIDATION_FAILED:
				errors.add("Existem usuários com o atributo "
					+ "MAIL:String ou sem o atributo EMAILS:String[]");
				break;

			case PATCH_FAILED:
				errors.add("Ocorre um erro ao tentar corrigir alterar o "
					+ "atributo MAIL:String de um ou mais usuários.");
				break;

			case INIT_FAILED:
				errors.add("Falha na inicialização");
				break;

			default:
				errors.add("Estado inválido: " + status.toString());
				break;
		}
	}


	@Override
	protected String getSuccessMessage(Status status) {

		switch (status) {

			case VALIDATION_OK:
				// An early stop in init still reaches VALIDATION_OK, because validate returns
				// true; this branch tells that case apart from a real check.
				if (this.terminate) {
					if (this.warning != null) {
						return String.format("A execução do validador %s foi "
							+ "interrompida. %s", this.getClass().getSimpleName(),
							this.warning);
					}
					else {
						return String.format("A execução do validador %s foi "
							+ "interrompida por razão desconhecida.",
							this.getClass().getSimpleName());
					}
				}
				else {
					return "Não há usuário com atributo MAIL:String e "
						+ "todos tem o atributo EMAILS:String[]";
				}

			case PATCH_OK:
				return "O atributo MAIL:String foi transformado para "
					+ "EMAILS:String[] com sucesso em todos os usuários.";

			default:
				return "Estado inválido: " + status.toString();
		}
	}


	@Override
	protected boolean backupData() {
		File usersBkp = new File(this.usersBkpPath);
		// An existing backup directory is reused as it is, and files are copied into it by name.
		if (!usersBkp.exists() && !usersBkp.mkdirs()) {
			String msg = "Erro criando backup em: '" 
				+ this.usersBkpPath + "'";
			logger.severe(msg);
			return false;
		}

		// Copying the users files 
		File[] usersFiles = this.usersDir.listFiles();
		if ((usersFiles == null) || (usersFiles.length == 0)) {
			String path = this.usersDir.getAbsolutePath();
			logger.fine("Nada a fazer backup em: " + path);
			return true;
		}

		// Stops at the first failed copy; files already copied stay in the backup directory.
		for (File file : usersFiles) {
			File bkpFile = new File(usersBkp, file.getName());
			if (!ValidatorUtils.copyFile(file, bkpFile, logger, true)) {
				String fmt = "Erro fazendo backup do arquivo '%s'";
				String path = file.getAbsolutePath();
				String err = String.format(fmt, path);
				logger.severe(err);
				return false;
			}
		}
		
		return true;
	}


	@Override
	protected boolean restoreBackup() {

		File usersBkp = new File(this.usersBkpPath);
		if (!usersBkp.exists()) {
			String fmt = "O diretório de backup '%s' não foi encontrado.";
			String err = String.format(fmt, this.usersBkpPath);
			logger.severe(err);
			return false;
		}
		// Restoring the users files from backup
		File[] usersBkpFiles = usersBkp.listFiles();
		if ((usersBkpFiles == null) || (usersBkpFiles.length == 0)) {
			String path = usersBkp.getAbsolutePath();
			String msg = "Nada restaurar em: " + path + " (backup)";
			logger.fine(msg);
			// The backup directory is removed both here and after a full restore, so the next
			// backup starts from an empty directory.
			FileUtils.delete(usersBkp);
			return true;
		}
		
		for (File bkpFile : usersBkpFiles) {
			// Files are copied back under the same names; a file in usersDir with no counterpart
			// in the backup is left alone.
			File file = new File(this.usersDir, bkpFile.getName());
			if (!ValidatorUtils.copyFile(bkpFile, file, logger, true)) {
				String fmt = "Erro restaurando arquivo '%s' para o diretório '%s'";
				String bkpPath = bkpFile.getAbsolutePath();
				String dir = this.usersDir.getAbsolutePath(); 
				String err = String.format(fmt, bkpPath, dir);
				logger.severe(err);
				return false;
			}
		}
		
		FileUtils.delete(usersBkp); 
		return true;
	}


	@Override
	protected boolean validate() {

		// if was terminated at the init, no need to validate
		if (this.terminate) {
			return true;
		}
		
		// Fails at the first user that still holds "mail" or lacks "emails"; both cases are what
		// applyPatch converts.
		for (Hashtable<String, Object> attributes : this.usersAttributes) {
		
			if (attributes.containsKey(OLD_EMAIL_ATTRIBUTE_KEY)) {
				// exists user with mail:String attribute.
				return false;
			}

			if (!attributes.containsKey(NEW_EMAIL_ATTRIBUTE_KEY)) {
				// at least one user without emails:String[] attribute
				return false;
			}
		}

		return true;
	}


	@Override
	protected boolean applyPatch() {

		for (Hashtable<String, Object> attributes : this.usersAttributes) {
		
			// A user holding both keys aborts the patch. Users earlier in the list may already
			// have been rewritten on disk by then.
			if (attributes.containsKey(OLD_EMAIL_ATTRIBUTE_KEY) 
				&& attributes.containsKey(NEW_EMAIL_ATTRIBUTE_KEY)) {
				String userLogin =
					attributes.get(LOGIN_ATTRIBUTE_KEY).toString();
				String oldAttr = "MAIL:String " + OLD_EMAIL_ATTRIBUTE_KEY;
				String newAttr = "EMAILS:String[] " + NEW_EMAIL_ATTRIBUTE_KEY;
				String fmt = "Erro: O usuário %s tem atributos (%s) e (%s)!";
				String err = String.format(fmt, userLogin, oldAttr, newAttr);
				logger.warning(err);
				return false;
			}
			
			// Users already holding "emails" are skipped and their files are not rewritten.
			if (attributes.containsKey(NEW_EMAIL_ATTRIBUTE_KEY)) {
				// User with attribute. No need to change.
				continue;
			}
			
			if (attributes.containsKey(OLD_EMAIL_ATTRIBUTE_KEY)) {
				String email = 
					attributes.get(OLD_EMAIL_ATTRIBUTE_KEY).toString();
				attributes.put(NEW_EMAIL_ATTRIBUTE_KEY, new String[] { email });
				attributes.remove(OLD_EMAIL_ATTRIBUTE_KEY);
			}
			else {
				// Attribute not exists but is mandatory, set an empty array.
				attributes.put(NEW_EMAIL_ATTRIBUTE_KEY, new String[0]);
			}
			
			// The path is rebuilt as login plus the first file's extension. It overwrites the file
			// that was read only when that file was named that way.
			String loginString = attributes.get(LOGIN_ATTRIBUTE_KEY).toString();
			File userFile = new File(this.usersDir,
				loginString + "." + this.fileExtension);
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(userFile))));
				out.writeObject(attributes);
				// Flushes the buffered stream before the finally block closes it. Any failure here
				// returns false right away, leaving later users unconverted.
				out.flush();
			}
			catch (FileNotFoundException e) {
				logger.exception("Erro, o arquivo '" + userFile.getPath()
					+ "' não foi encontrado.", e);
				return false;
			}
			catch (IOException e) {
				logger.exception("Erro escrevendo no arquivo '"
					+ userFile.getPath() + "'.", e);
				return false;
			}
			finally {
				if (out != null) {
					try {
						out.close();
					}
					catch (IOException e) {
						logger.exception("Erro fechando o arquivo '"
							+ userFile.getPath() + "'.", e);
						return false;
					}
				}
			}
		}
		
		return true;
	}


	@Override
	protected void finish() {
		// No need to restore environment
	}


	@Override
	protected boolean runsOnlyOnce() {

		// True only when init did not stop early; a run without a users directory or property
		// returns false.
		return !this.terminate;
	}

}

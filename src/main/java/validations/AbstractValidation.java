/*
 * Runs one check-and-repair cycle over some data and logs each stage. execute first looks for a
 * marker file in a temp folder named after the subclass and returns true at once if it exists.
 * Otherwise run calls the subclass hooks in order: init, then validate, and only when that check
 * fails, backupData, applyPatch and validate again, restoring the backup if the patch or the
 * second check fails. finish is called after run even when run throws. A failing status makes the
 * subclass fill an error list that is logged as severe, and a success may leave the marker so that
 * later calls skip the work.
 */
package validations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import validations.util.ValidatorLogger;

public abstract class AbstractValidation {

	/**
	 * execute treats only VALIDATION_OK and PATCH_OK as success; every other value makes it return
	 * false.
	 */
	public enum Status {
		INIT_FAILED, VALIDATION_OK, VALIDATION_FAILED, PATCH_OK, PATCH_FAILED
	}

	// left in the work folder after a run that needs not be repeated
	private static final String RUN_ONCE_MARKER = "executed";

	/**
	 * Named after the runtime subclass, so each concrete validation logs under its own name.
	 */
	protected final ValidatorLogger logger =
		new ValidatorLogger(this.getClass().getName());

	protected abstract boolean init();

	protected abstract String getStartMessage();

	/**
	 * The subclass appends messages to the list and execute logs each at SEVERE; an empty list
	 * logs nothing, but execute still returns false.
	 */
	protected abstract void getSpecificFailureMessage(Status status,
		List<String> errors);

	protected abstract String getSuccessMessage(Status status);

	protected abstract boolean backupData();

	protected abstract boolean restoreBackup();

	protected abstract boolean validate();

	protected abstract boolean applyPatch();

	protected abstract void finish();

	/**
	 * True makes execute create the marker after a success, so later calls with the same temp
	 * folder return true without running any hook.
	 */
	protected abstract boolean runsOnlyOnce();


	/**
	 * Returns null when the property is unset, after logging a warning, so callers must handle
	 * null.
	 */
	protected String getMandatorySystemProperty(String name) {
		String value = System.getProperty(name);
		if (value == null) {
			this.logger.warning("A propriedade de sistema " + name
				+ " não foi definida.");
		}
		return value;
	}


	/**
	 * java.io.tmpdir is read on each call, so a changed property moves the folder; for example,
	 * /tmp and a subclass Foo give /tmp/Foo.
	 */
	protected String getTempDirPath() {
		return System.getProperty("java.io.tmpdir") + File.separator
			+ this.getClass().getSimpleName();
	}


	public final boolean execute() {
		File marker = new File(this.getTempDirPath(), RUN_ONCE_MARKER);
		if (marker.exists()) {
			this.logger.info(String.format("O validador %s já foi executado.",
				this.getClass().getSimpleName()));
			// No hook runs on this path, not even finish.
			return true;
		}

		this.logger.info(this.getStartMessage());
		Status status;
		try {
			status = this.run();
		}
		finally {
			// If run throws, the exception leaves execute after finish, and no failure messages
			// are logged.
			this.finish();
		}

		if ((status != Status.VALIDATION_OK) && (status != Status.PATCH_OK)) {
			List<String> errors = new ArrayList<String>();
			this.getSpecificFailureMessage(status, errors);
			for (String error : errors) {
				this.logger.severe(error);
			}
			return false;
		}

		this.logger.info(this.getSuccessMessage(status));
		if (this.runsOnlyOnce()) {
			// The folder may not exist yet; a failure to create the marker is only logged, and
			// execute still returns true.
			marker.getParentFile().mkdirs();
			try {
				marker.createNewFile();
			}
			catch (IOException e) {
				this.logger.exception("Erro criando o arquivo '"
					+ marker.getPath() + "'.", e);
			}
		}
		return true;
	}


	/**
	 * Trace: validate false, backupData true, applyPatch true, validate true gives PATCH_OK. A
	 * failed backupData gives PATCH_FAILED without calling restoreBackup, and the result of
	 * restoreBackup is ignored.
	 */
	private Status run() {
		if (!this.init()) {
			return Status.INIT_FAILED;
		}
		if (this.validate()) {
			return Status.VALIDATION_OK;
		}
		if (!this.backupData()) {
			return Status.PATCH_FAILED;
		}
		if (!this.applyPatch()) {
			this.restoreBackup();
			return Status.PATCH_FAILED;
		}
		if (!this.validate()) {
			this.restoreBackup();
			return Status.VALIDATION_FAILED;
		}
		return Status.PATCH_OK;
	}

}

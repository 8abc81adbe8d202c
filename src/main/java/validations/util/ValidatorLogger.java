package validations.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ValidatorLogger extends Logger {

	public ValidatorLogger(String name) {
		super(name, null);
		// prints on the console through the root logger's handler
		this.setParent(Logger.getLogger(""));
	}

	/**
	 * Logs at SEVERE with the throwable's stack trace attached.
	 */
	public void exception(String msg, Throwable e) {
		this.log(Level.SEVERE, msg, e);
	}

}

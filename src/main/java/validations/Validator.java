/*
 * Entry point that executes each listed validation and exits with status 0 only if all succeed.
 */
package validations;

public class Validator {

	public static void main(String[] args) {
		AbstractValidation[] validations = { new UserMail2EmailsValidation() };
		boolean ok = true;
		for (AbstractValidation validation : validations) {
			// execute sits left of &&, so every validation runs even after a failure.
			ok = validation.execute() && ok;
		}
		System.exit(ok ? 0 : 1);
	}

}

package pritavo.http;

/**
 * Checked exception for backup steps that fail; doJob logs it and shows its stack trace in the
 * forum status.
 */
public class SMFException extends Exception
{
	public SMFException(String message)
	{
		super(message);
	}

}

package oracle.dbtools.extension.diff.exceptions;

/**
 * A failure of the diff, named by the key of its message in the diff's Messages bundle.
 */
public class DiffProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String messageKey;

	public DiffProcessingException(String key) {
		super(key);
		this.messageKey = key;
	}

	public DiffProcessingException(String key, Throwable cause) {
		super(key, cause);
		this.messageKey = key;
	}

	public DiffProcessingException(String key, Object... args) {
		super(key + " " + java.util.Arrays.toString(args));
		this.messageKey = key;
	}

	public String getMessageKey() {
		return messageKey;
	}
}

package doc;

/**
 * A change to the document that is prepared first and carried out by execute().
 */
public interface Edit {
	void execute();
}

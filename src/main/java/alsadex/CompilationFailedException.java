package alsadex;

/**
 * Thrown when the compiler exits with a non-zero status. The message is the compiler's error text.
 */
public class CompilationFailedException extends Exception
{

    private final int status;

    public CompilationFailedException(int status, String message)
    {
        super(message);
        this.status = status;
    }

    /**
     * The compiler's exit status.
     */
    public int getStatus()
    {
        return status;
    }

}

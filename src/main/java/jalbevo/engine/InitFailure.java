/*
 * Unchecked exception that aborts engine startup when configuration or loading fails.
 */
package jalbevo.engine;

public class InitFailure extends RuntimeException {

    public InitFailure( String msg )
    {
        super( msg );
    }
}

package jalbevo.engine;

/**
 * This interface defines constants used both internally and in
 * engine interceptor modules.
 */
public interface Constants {
    //  Properties (keys into a message PL hash)
    /**
     * Hash key points to message action, which is
     * on of:<br> continue|modified|pseudoresponse|drop|error
     */
    public static final String PKEY_ACTION = "action";
    /**
     * Hash key points to message pl, that should be
     * modified (and is eventually sent instead of the original).
     */
    public static final String PKEY_MSG_NEW = "msg.new";
    /**
     * Hash key points to the immutable original
     * message pl (used to reset the msg.new in case
     * you changed your mind while modifying the message).
     */
    public static final String PKEY_MSG_ORIGINAL = "msg.original";
    /**
     * Hash key points to the pseudo response pl, only
     * present if this contains pl.
     */
    public static final String PKEY_MSG_PSEUDORESPONSE = "msg.pseudoresponse";
    /**
     * Consant key defining the listener session id.
     */
    public static final String PKEY_SESSION_ID = "msg.sessionid";
    /**
     * Consant key defining a sequence id for requests/responses.
     */
    public static final String PKEY_SEQ_ID = "msg.seqid";
    /**
     * Consant key defining the original message id in the inspector for
     * a pseudo response.
     */
    public static final String PKEY_MSG_RESPONSETO = "msg.responseto";
    /**
     * Constant key defining an error message to be displayed in the
     * inspector.
     */
    public static final String PKEY_ERROR_MSG = "error.message";

    //  Action values (for PKEY_ACTION)
    /** Pass on the unchanged original message (no processing needed). */
    public static final String ACTION_CONTINUE = "continue";
    /** Pass on the modified MSG_NEW. */
    public static final String ACTION_MODIFIED = "modified";
    /** Convrt into a Pseudoresponse from the PL in MSG_PSEUDORESPONSE. */
    public static final String ACTION_PSEUDORESPONSE = "pseudoresponse";
    /** Drop the message without creating a pseudo response. */
    public static final String ACTION_DROP = "drop";
    /** Error, pass on the error message located in PKEY_ERROR_MSG. */
    public static final String ACTION_ERROR = "error";
    
}

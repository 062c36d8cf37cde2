package jalbevo.engine;

/**
 * The extremely tiny interface on SOAP messages.
**/
public interface SOAPMessage
{
    /**
     * processMessage reads the "msg.responseto" property through this pair.
     */
    public void setProperty( String key, String value );
    public String getProperty( String key );
    public void put( String key, Object value );
    public Object get( String key );

    public String getEnvelope();
    public long getTime();
  
}

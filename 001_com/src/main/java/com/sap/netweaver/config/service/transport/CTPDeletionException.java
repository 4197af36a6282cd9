package com.sap.netweaver.config.service.transport;

import com.torberel.config.fwk.ConfigException;

/**
 * An implementation for the exception that can be thrown by the <code>ConfigTransportService</code> when
 * deleting a Config Transport Package.
 * 
 * <p><b>Remark:</b> adapted from the AppService API.</p>
 * 
 * <p>Use the <code>getId()</code> method to get the identifier of the corresponding error message, 
 * <code>getMessage()</code> to get a message text and <code>getInnerExceptions()</code> to check for 
 * any inner exceptions.</p>
 * 
 */
public class CTPDeletionException extends ConfigException 
{
  /**
   * Fixed so that serialized instances stay readable across builds; changing it breaks reading any
   * existing serialized form of this exception.
   */
  private static final long serialVersionUID = -6854171082458704657L;

  /**
   * Constructor with a parent <code>ConfigException</code>.
   * 
   * @param parent  Parent exception.
   * @param loader  The <code>ClassLoader</code> for the message.
   */
  public CTPDeletionException( ConfigException parent, ClassLoader loader){
    // Like its creation counterpart, this class only forwards to ConfigException and adds nothing
    // but the type, so callers can catch deletion failures on their own.
    super(parent, loader);
  }
  
  /**
   * Constructor with a message.
   * 
   * @param message The exception message.
   */
  public CTPDeletionException( String message ){
    super(message);
  }

  /**
   * Constructor with a messageId, a message text and parameters.
   * 
   * @param messageId  The message identifier.
   * @param message    The message text.
   * @param args       The message parameters (e.g. for C-DART).
   */
  public CTPDeletionException( String messageId, String message, Object[] args ){
    super( messageId, message, args);
  }

  /**
   * Constructor with a messageId and parameters.
   * 
   * @param messageId  The message identifier.
   * @param args       The message parameters (e.g. for C-DART).
   */
  public CTPDeletionException( String messageId, Object[] args ){
    // The message text is not given here, only the id and its parameters.
    super( messageId, args) ;
  }

  /**
   * Constructor with a message and inner Exception.
   * 
   * @param message  The exception message.
   * @param ie       The inner exception.
   */
  public CTPDeletionException( String message, Exception ie ){
    super( message, ie) ;
  }

  /**
   * Constructor with a message and inner Exceptions.
   * 
   * @param message  The exception message.
   * @param ieArray  The array of inner exceptions.
   */
  public CTPDeletionException( String message, Exception[] ieArray ){
    // Several inner exceptions can be attached at once, for example one per item that could not be
    // removed.
    super( message, ieArray) ;
  }

  /**
   * Constructor with a messageId, a message text, parameters and an inner Exception.
   * 
   * @param messageId  The message identifier.
   * @param message    The message text.
   * @param args       The message parameters (e.g. for C-DART).
   * @param ie         inner exception
   */
  public CTPDeletionException( String messageId, String message, Object[] args, Exception ie ){
    super( messageId, message, args, ie );
  }
  
  /**
   * Constructor with a messageId, a message text, parameters and inner Exceptions.
   * 
   * @param messageId  The message identifier.
   * @param message    The message text.
   * @param args       The message parameters (e.g. for C-DART).
   * @param ieArray    The array of inner exceptions.
   */
  public CTPDeletionException( String messageId, String message, Object[] args, Exception[] ieArray ){
    super( messageId, message, args, ieArray);
  }
}

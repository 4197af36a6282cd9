package com.sap.netweaver.config.service.transport;

import com.torberel.config.fwk.ConfigException;

/**
 * An implementation for the exception that can be thrown by the <code>ConfigTransportService</code> when
 * creating a Config Transport Package.
 * 
 * <p><b>Remark:</b> adapted from the AppService API.</p>
 * 
 * <p>Use the <code>getId()</code> method to get the identifier of the corresponding error message, 
 * <code>getMessage()</code> to get a message text and <code>getInnerExceptions()</code> to check for 
 * any inner exceptions.</p>
 * 
 */
public class CTPCreationException extends ConfigException 
{
  
  /**
   * Fixed so that serialized instances written by one build can still be read by another; changing
   * it makes existing serialized forms of this exception unreadable.
   */
  private static final long serialVersionUID = 1063918512457388311L;

  /**
   * Constructor with a parent <code>ConfigException</code>.
   * 
   * @param parent  Parent exception.
   * @param loader  The <code>ClassLoader</code> for the message.
   */
  public CTPCreationException( ConfigException parent, ClassLoader loader){
    // Every constructor only forwards to ConfigException, so message lookup, the message id and
    // the inner exceptions all behave exactly as they do there.
    super(parent, loader);
  }
  
  /**
   * Constructor with a message.
   * 
   * @param message The exception message.
   */
  public CTPCreationException( String message ){
    super(message);
  }

  /**
   * Constructor with a messageId, a message text and parameters.
   * 
   * @param messageId  The message identifier.
   * @param message    The message text.
   * @param args       The message parameters (e.g. for C-DART).
   */
  public CTPCreationException( String messageId, String message, Object[] args ){
    // The message id, the text and the parameters are forwarded together; this class keeps no
    // state of its own.
    super( messageId, message, args );
  }

  /**
   * Constructor with a messageId and parameters.
   * 
   * @param messageId  The message identifier.
   * @param args       The message parameters (e.g. for C-DART).
   */
  public CTPCreationException( String messageId, Object[] args ){
    super( messageId, args );
  }

  /**
   * Constructor with a message and inner Exception.
   * 
   * @param message  The exception message.
   * @param ie       The inner exception.
   */
  public CTPCreationException( String message, Exception ie ){
    // Use the array variant below when several causes have to be reported at once.
    super( message, ie );
  }

  /**
   * Constructor with a message and inner Exceptions.
   * 
   * @param message  The exception message.
   * @param ieArray  The array of inner exceptions.
   */
  public CTPCreationException( String message, Exception[] ieArray ){
    super( message, ieArray );
  }

  /**
   * Constructor with a messageId, a message text, parameters and an inner Exception.
   * 
   * @param messageId  The message identifier.
   * @param message    The message text.
   * @param args       The message parameters (e.g. for C-DART).
   * @param ie         inner exception
   */
  public CTPCreationException( String messageId, String message, Object[] args, Exception ie ){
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
  public CTPCreationException( String messageId, String message, Object[] args, Exception[] ieArray ){
    super( messageId, message, args, ieArray );
  }
}

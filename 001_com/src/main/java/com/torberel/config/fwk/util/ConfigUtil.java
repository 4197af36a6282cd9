/*
 * Reversibly encodes configuration values marked as encrypted and decodes them back. A static
 * initializer builds a random source, a key hashed from a fixed passphrase, and an IScrambler
 * whose class ScrambledClassLoader reads from a byte-transformed resource. The String encrypt and
 * decrypt share these three fields, and the Map versions apply them to each property whose
 * IConfigAttribute reports isEncrypted. Caught failures are logged and the input value is handed
 * back rather than thrown.
 */
package com.torberel.config.fwk.util;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public final class ConfigUtil
{
  private static Random random = null;
  private static byte[] key = null;
  private static IScrambler scrambler = null;
  
  private static Location LOC = Location.getLocation(ConfigUtil.class);
  











  /**
   * With matches() the whole string must start with % and hold only %, digits and minus signs,
   * which is the shape encrypt produces, e.g. "%12%-7".
   */
  private static final Pattern pattern = Pattern.compile("^%[%\\d-]*");
  




  static
  {
    String METHOD = "static block";
    LOC.entering("static block");
    try
    {

      random = new SecureRandom();
      






      LOC.infoT("static block", "Construct the key.");
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      // MD5 yields a 16-byte key, and ISO8859_1 fixes the byte encoding of the passphrase so the
      // key does not depend on the platform charset.
      key = md5.digest("<key-passphrase>".getBytes("ISO8859_1"));
      






      LOC.infoT("static block", "Construct the scrambler.");
      // If the class cannot be built, the Throwable catch below logs at FATAL and scrambler stays
      // null, so later encrypt and decrypt calls fail with NullPointerException and return their
      // input.
      Class cls = new ScrambledClassLoader(ConfigUtil.class.getClassLoader()).findClass("com.torberel.config.fwk.util.Scrambler");
      
      scrambler = (IScrambler)cls.newInstance();
    }
    catch (Error err)
    {

      // Errors propagate, so ConfigUtil fails to initialize; every other Throwable is only logged.
      throw err;
    }
    catch (Throwable t) {
      String errMsg = "static block: unable to construct the scrambler.";
      LOC.traceThrowableT(Severity.FATAL, errMsg, t);
    }
    LOC.exiting("static block");
  }
  
  public static String encrypt(String value)
  {
    String METHOD = "encrypt";
    LOC.entering("encrypt");
    try
    {
      if (value != null) {
        LOC.infoT("encrypt", "The value to encrypt is OK.");
        StringBuffer buffer = new StringBuffer(50);
        








        // nine random lower-case letters are prepended and dropped again on decryption
        for (int i = 0; i < 9; i++) {
          buffer.append(new Character((char)(97 + random.nextInt(26))));
        }
        buffer.append(value);
        // getBytes uses the platform default charset, as does new String(text) in decrypt, so both
        // must run with the same default.
        byte[] text = buffer.toString().getBytes();
        







        // Each byte of text after the b call is written as % plus its signed decimal value: a
        // 3-letter ASCII value plus the 9-letter prefix gives 12 bytes, so 12 groups such as
        // "%-45%7".
        scrambler.b(key, (short)key.length, text, text.length);
        StringBuffer output = new StringBuffer(50);
        for (int i = 0; i < text.length; i++) {
          output.append("%");
          output.append(Byte.toString(text[i]));
        }
        LOC.exiting("encrypt", new Object[] { output.toString() });
        return output.toString();
      }
      LOC.debugT("encrypt", "The value to encrypt is null.");
    }
    catch (Exception e) {
      String errMsg = "encrypt: Unable to encrypt value.";
      LOC.traceThrowableT(Severity.ERROR, errMsg, e);
    }
    LOC.exiting("encrypt");
    // Reached for null input or after a caught failure, handing back the value unencrypted.
    return value;
  }
  














  public static String decrypt(IConfigAttribute attribute, String value)
  {
    String METHOD = "decrypt";
    LOC.entering("decrypt", new Object[] { attribute, value });
    try
    {
      if (value != null) {
        LOC.infoT("decrypt", "The string to decrypt is OK.");
        List<Byte> bytes = new ArrayList<Byte>();
        // Each %-separated token must parse as a byte from -128 to 127; anything else throws
        // NumberFormatException and the input is returned as it is.
        StringTokenizer tokenizer = new StringTokenizer(value, "%");
        while (tokenizer.hasMoreTokens()) {
          bytes.add(new Byte(tokenizer.nextToken()));
        }
        byte[] text = new byte[bytes.size()];
        for (int i = 0; i < text.length; i++) {
          text[i] = bytes.get(i).byteValue();
        }
        
        scrambler.a(key, (short)key.length, text, text.length);
        // substring(9) drops the nine-letter prefix that encrypt added; text shorter than nine
        // chars throws and falls to the catch.
        String result = new String(text).substring(9);
        LOC.exiting("decrypt");
        return result;
      }
      LOC.debugT("decrypt", "The string to decrypt is null.");
    }
    catch (Exception e) {
      String errMsg = "decrypt: unable to decrypt value [" + value + "] of attribute [" + attribute.getUri().toString() + ']';
      LOC.traceThrowableT(Severity.ERROR, errMsg, e);
    }
    LOC.exiting("decrypt", new Object[] { value });
    return value;
  }
  
















  public static Map encrypt(String configurableId, Map properties, IConfigClass configclass)
  {
    String METHOD = "encrypt";
    LOC.entering("encrypt", new Object[] { configurableId, configclass });
    Map<String, String> clone = null;
    
    try
    {
      if ((properties != null) && (configclass != null)) {
        LOC.infoT("encrypt", "The input params are valid.");
        
        String keyTemp = null;
        IConfigAttribute attribute = null;
        
        Iterator<String> iter = properties.keySet().iterator();
        while (iter.hasNext()) {
          keyTemp = iter.next();
          attribute = configclass.getAttribute(keyTemp);
          // Properties without a matching attribute are left as they are and only logged at info
          // level.
          if (attribute == null) {
            if (LOC.beInfo()) {
              String msg = "Unable to retrieve 'encrypt' flag for property [" + keyTemp + "] of configurable [" + configurableId + "] : configclass [" + configclass.getUri().toString() + "] as no attribute for it !";
              
              LOC.infoT("encrypt", msg);
            }
            
          }
          else if (attribute.isEncrypted()) {
            // The map is copied only at the first encrypted attribute, so the caller's map is
            // never modified and is returned itself when nothing is encrypted.
            clone = clone == null ? new HashMap(properties) : clone;
            clone.put(keyTemp, encrypt((String)properties.get(keyTemp)));
          }
        }
      }
      else
      {
        LOC.debugT("encrypt", "Invalid input params: properties map is null or the specified configclass is null.");
      }
    }
    catch (Exception e)
    {
      String errMsg = "encrypt: Unable to encrypt properties of configclass [" + (configclass == null ? null : configclass.getName()) + ']';
      LOC.traceThrowableT(Severity.ERROR, errMsg, e);
    }
    // After a caught exception the partly updated copy, if any, is returned, so earlier keys may
    // be processed and later ones not.
    Map result = clone == null ? properties : clone;
    LOC.exiting("encrypt", new Object[] { result });
    return result;
  }
  



















  public static Map decrypt(String configurableId, Map properties, IConfigClass configclass)
  {
    String METHOD = "decrypt";
    LOC.entering("decrypt", new Object[] { configurableId, properties, configclass });
    Map<String, String> clone = null;
    try
    {
      if ((properties != null) && (configclass != null)) {
        LOC.infoT("decrypt", "The input params are valid.");
        
        String keyTemp = null;
        IConfigAttribute attribute = null;
        
        Iterator<String> iter = properties.keySet().iterator();
        while (iter.hasNext()) {
          keyTemp = iter.next();
          attribute = configclass.getAttribute(keyTemp);
          if (attribute == null) {
            if (LOC.beInfo()) {
              String msg = "unable to retrieve 'encrypt' flag for property [" + keyTemp + "] of configurable [" + configurableId + "] : configclass [" + configclass.getUri().toString() + "] as no attribute for it !";
              
              LOC.infoT("decrypt", msg);
            }
            
          }
          else if (attribute.isEncrypted()) {
            // Same lazy copy as the Map encrypt; the attribute is passed on only for the error
            // message of the String decrypt.
            clone = clone == null ? new HashMap(properties) : clone;
            clone.put(keyTemp, decrypt(attribute, (String)properties.get(keyTemp)));
          }
        }
      } else {
        LOC.debugT("decrypt", "Invalid input params: properties map = " + (properties != null ? properties.toString() : " ") + ", configclass = " + (configclass == null ? null : configclass.getName()) + ".");
      }
    }
    catch (Exception e)
    {
      String errMsg = "decrypt: unable to decrypt properties of configclass [" + (configclass == null ? null : configclass.getName()) + ']';
      LOC.traceThrowableT(Severity.ERROR, errMsg, e);
    }
    Map result = clone == null ? properties : clone;
    LOC.exiting("decrypt");
    return result;
  }
  














  public static boolean isEncrypted(String value)
  {
    return pattern.matcher(value).matches();
  }
  


















































































  /**
   * Defines classes from resources named after the class with a .clazz suffix, whose bytes are
   * transformed as they are read.
   */
  static class ScrambledClassLoader
    extends ClassLoader
  {
    private static Location log = Location.getLocation(ClassLoader.class);
    


    private static final byte SCRAMBLEVAL = -106;
    










    public ScrambledClassLoader(ClassLoader parent)
    {
      super(parent);
    }
    



    public Class findClass(String scrambledClass)
    {
      String METHOD = "findClass";
      log.entering("findClass", new Object[] { scrambledClass });
      try {
        byte[] b = loadClassData(scrambledClass);
        // loadClassData returns null on any failure, and b.length then throws
        // NullPointerException, which is not caught here and reaches the caller.
        Class result = defineClass(scrambledClass, b, 0, b.length);
        log.exiting("findClass", new Object[] { result });
        return result;
      } catch (ClassFormatError cfe) {
        String errMsg = "findClass: ClassFormatError.";
        log.traceThrowableT(500, errMsg, cfe);
        cfe.printStackTrace();
      }
      log.exiting("findClass", new Object[] { null });
      // Reached only after a ClassFormatError, that is, bytes that do not form a valid class.
      return null;
    }
    












    private byte[] loadClassData(String scrambledClass)
    {
      String METHOD = "loadClassData";
      log.entering("loadClassData", new Object[] { scrambledClass });
      BufferedInputStream input = null;
      ByteArrayOutputStream output = null;
      try {
        int byteScramblee = 0;
        // The resource is looked up through the loader of this class, not the parent given to the
        // constructor, with dots turned into slashes.
        input = new BufferedInputStream(ScrambledClassLoader.class.getClassLoader().
          getResourceAsStream(scrambledClass.replace('.', '/') + ".clazz"));
        
        output = new ByteArrayOutputStream();
        // every byte of the ".clazz" resource is XOR-ed back to plain class file bytes
        while ((byteScramblee = input.read()) != -1) {
          // read() yields 0 to 255, and write keeps only the low eight bits of the XOR result.
          output.write(byteScramblee ^ 0xFFFFFF96);
        }
        output.flush();
        byte[] result = output.toByteArray();
        log.exiting("loadClassData", new Object[] { result });
        return result;
      } catch (Throwable e) {
        log.traceThrowableT(500, "loadClassData", e);
        e.printStackTrace();
      } finally {
        // Both streams are closed here on success and failure alike; a close failure is only
        // logged at debug level.
        try {
          if (input != null) {
            input.close();
          }
          if (output != null) {
            output.close();
          }
        }
        catch (IOException e) {
          log.debugT(e.getMessage());
        }
      }
      log.exiting("loadClassData", new Object[] { null });
      return null;
    }
  }
}

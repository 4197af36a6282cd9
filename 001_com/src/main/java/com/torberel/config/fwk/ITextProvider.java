package com.torberel.config.fwk;

import java.util.Locale;

/**
 * Interface defining locale based texts.
 * Normally a text is germane to a componend, e.g. the technical name 
 * (id) of a property.
 * Such component can be distinguished further via a modus, e.g. LABEL
 * or HELP_TEXT plus locale argument leads detailed text for all (normal)
 * requests.
 * The text component is textProvider specific (most simple key e.g.
 * propertyName or more complex e.g. defaultId etc.
 * The contract is to offer fallback resolving of modus (not plugin based)
 */
public interface ITextProvider {

  /**
   * Text kinds used as lookup keys for getText, e.g. LABEL or HELP.
   */
  public static class TextToken
    extends Enumerate {
      private static final long serialVersionUID = 5841121918396421956L;
      /**
       * Every built-in token passes false, so isInherited is false for all of them; only a
       * subclass can pass true, through the protected constructors.
       */
      private boolean inheritance = false;
      public final static TextToken LABEL = new TextToken("lbl", false);
      public final static TextToken DESCRIPTION = new TextToken("desc", false);
      public final static TextToken HELP = new TextToken("hlp", false);
      public final static TextToken TOOLTIP = new TextToken("tip", false);
      public final static TextToken ENUM_LBL = new TextToken("e.lbl", false);
      public final static TextToken ENUM_CLM = new TextToken("e.clm", false);

      
      protected TextToken(String token, boolean inheritance) {
        super(token);
        this.inheritance = inheritance;
      }
      
      /**
       * Shorthand that leaves inheritance false.
       */
      protected TextToken(String token) {
        this(token, false);
      }

      public boolean isInherited() {
        return this.inheritance;
      }
        
  }
  

  /**
   * Implementation defined texts, most simply pairing (key,locale,modus)
   * via text or more complex can also be object e.g. HashMap<String><String>.
   * @param component of this textProvider (e.g. name of property)
   * @param locale the Locale need for requesting text
   * @return a text (or null if not known or could not be fetched)
   */
  public String getText(TextToken component, Locale locale);


}

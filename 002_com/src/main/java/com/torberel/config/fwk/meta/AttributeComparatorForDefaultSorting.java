package com.torberel.config.fwk.meta;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.ITextProvider;

import java.util.Comparator;
import java.util.Locale;

/**
 * <p>
 * Comparator for two ConfigAttributes.
 * </p>
 * <p>
 * The <code>compare()</code> method implements the following logic. First the ConfigAttributes are sorted by their type
 * name. When both ConfigAttributes are of the same type they are sorted alphabetically. Therefore the comparator tries
 * to retrieve the text "lbl" for each attribute. This is expected to be a human readable label of the attribute. If no
 * label is available, the technical name of the ConfigAttribute is used instead.
 * </p>
 */
class AttributeComparatorForDefaultSorting implements Comparator {
  /**
   * Logging location shared by all instances of this comparator.
   */
  private static Location LOC = Location.getLocation(AttributeComparatorForDefaultSorting.class);
  /**
   * Default locale for text retrieval, if not explicitly set
   */
  public static final Locale DEFAULT_LOCALE = new Locale("en", "US");

  /**
   * Locale for text retrieval.
   */
  protected Locale locale = null;

  /**
   * TextToken used to retrieve the label for the attribute. Note that the TextToken is marked as inherited
   */
  public static final ITextProvider.TextToken ATTRIBUTE_LABEL = new TextToken("lbl", true);

  /**
   * Creates an instance of this comparator using a given locale for the retrieval of human readable labels for
   * attributes. A null locale is replaced by the DEFAULT_LOCALE.
   *
   * @param locale Locale used for retrieval of human readable labels of the attribute
   */
  public AttributeComparatorForDefaultSorting(Locale locale) {
    final String METHOD = "attributeComparatorForDefaultSorting";
    LOC.entering(METHOD, new Object[]{locale});
    this.locale = locale;
    // A null locale is replaced here, so the locale == null branch in compare() is reached only if
    // the protected field is set to null later.
    this.locale = this.locale == null ? DEFAULT_LOCALE : this.locale;
    LOC.exiting(METHOD);
  }

  /**
   * Default constructor. The locale for the retrieval of human readable attribute labels is set to
   * the DEFAULT_LOCALE.
   *
   * @see #DEFAULT_LOCALE
   */
  public AttributeComparatorForDefaultSorting() {
    this.locale = DEFAULT_LOCALE;
  }

  /**
   * Compares two objects. ConfigAttributes are sorted by their type and then lexicographically by label or name. When the
   * objects are of other than ConfigAttribute type then the compare result of their string representations is returned.
   * See interface {@link java.util.Comparator Comparator} for more.
   */
  public int compare(Object o1, Object o2) {
    final String METHOD = "compare";
    LOC.entering(METHOD, new Object[]{o1, o2});

    // Nulls sort first: two nulls are equal, and a null sorts before any non-null object.
    if (o1 == null) {
      LOC.infoT(METHOD, "o1 == null");
      int result = (o2 == null ? 0 : -1);
      if (LOC.bePath()) {
        LOC.exiting(METHOD, new Object[]{new Integer(result)});
      }
      return result;
    }
    if (o2 == null) {
      LOC.infoT(METHOD, "o2 == null");
      if (LOC.bePath()) {
        LOC.exiting(METHOD, new Object[]{new Integer(1)});
      }
      return 1;
    }

    // Objects that are not IConfigAttribute fail the cast below; the catch then orders them by
    // toString() instead.
    try {
      IConfigAttribute att1 = (IConfigAttribute) o1;
      IConfigAttribute att2 = (IConfigAttribute) o2;

      // The type name is the primary key. Labels and names are compared only within one type.
      int compareType = att1.getTypeAsString().compareTo(att2.getTypeAsString());
      if (compareType == 0) {
        LOC.infoT(METHOD, "compareType == 0");
        // Attributes are of same type -> now we sort them additionally by their label
        if (locale == null) {
          LOC.infoT(METHOD, "No locale provided, so sort attributes using technical names.");
          //No human readable represenation of the attribute labels is available -> sort lexicographically using their technical names
          int result = att1.getName().compareTo(att2.getName());
          if (LOC.bePath()) {
            LOC.exiting(METHOD, new Object[]{new Integer(result)});
          }
          return result;
        }
        else {
          LOC.infoT(METHOD, "Locale available -> support for bundle names.");
          //Lookup for locale available -> human readable name can be used, if available
          String att1Name = att1.getText(ATTRIBUTE_LABEL, locale);
          String att2Name = att2.getText(ATTRIBUTE_LABEL, locale);
          // A missing label falls back to the technical name, so labelled and unlabelled
          // attributes of one type share a single ordering.
          att1Name = (att1Name == null ? att1.getName() : att1Name);
          att2Name = (att2Name == null ? att2.getName() : att2Name);
          // String.compareTo is case-sensitive and compares char codes, so "Zeta" sorts before
          // "alpha".
          int result = att1Name.compareTo(att2Name);
          if (LOC.bePath()) {
            LOC.exiting(METHOD, new Object[]{new Integer(result)});
          }
          return result;
        }
      }
      else {
        LOC.infoT(METHOD, "compareType != 0");
        if (LOC.bePath()) {
          LOC.exiting(METHOD, new Object[]{new Integer(compareType)});
        }
        return compareType;
      }
    }
    catch (java.lang.ClassCastException cce) {
      String errMsg = "compare: ClassCastException";
      LOC.traceThrowableT(Severity.WARNING, errMsg, cce);
      // Fallback ordering for non-attribute objects. It is consistent only among objects whose
      // toString() is stable.
      int result = o1.toString().compareTo(o2.toString());
      if (LOC.bePath()) {
        LOC.exiting(METHOD, new Object[]{new Integer(result)});
      }
      return result;
    }
  }
}

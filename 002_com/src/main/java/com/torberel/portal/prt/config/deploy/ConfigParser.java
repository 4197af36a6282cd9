package com.torberel.portal.prt.config.deploy;

import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a SAX Parser for configurables.
 * This class is stand-alone and doesn't uses
 * any functionality from the Config infrastructure
 */
public class ConfigParser extends DefaultHandler
{

    // the name of the element representing configurables
    public static final String CST_CONFIGURABLE_ELEMENT = "Configurable";

    // the name of the element representing config classes
    public static final String CST_CONFIG_CLASS_ELEMENT = "ConfigClass";

    // the attribute name for the additional key in every configurable properties section
    // currently it's set to ##_classinfo_##
    public static final String CST_CONFIG_CLASS_ATTR_KEY = "##_classinfo_##";

    // this String is saved in place of a configurable property that has a
    // null value.
    public static final String NULL_MARKER = "##_null_##";

    /**
     * DTD file names looked up under DTD_ROOT on the classpath. resolveEntity keeps only the part
     * of a system id after its last '/', so a path ending in one of these names still finds it.
     */
    public static final String DTD_CONFIGURABLE    = "configurable.dtd";
    public static final String DTD_CONFIGCLASS     = "configclass.dtd";

    // the path to the DTD within the classpath
    public static final String DTD_ROOT = "dtd/";

    /**
     * Prefix for Configurable element attributes stored in the result, e.g. "#_version", so they
     * can't clash with a property named "version".
     */
    public static final String CO_ATTR_PREFIX = "#_";

    public static final String CO_ATTRIB_CONFIGCLASS = "configclass";
    public static final String CO_ATTRIB_VERSION = "version";
    public static final String CO_ATTRIB_OWNER = "owner";
    public static final String CO_ATTRIB_RA = "restrictedAccess";

    public static final String CST_ATTRIBUTE_NAME = "name";

    // the name of the "property" element representing configurable properties
    private static final String CST_PROPERTY_ELEMENT = "property";
    // the name of the property's name attribute
    private static final String CST_PROPERTY_NAME = "name";
    // the name of the property's value attribute
    private static final String CST_PROPERTY_VALUE = "value";

    /**
     * Matched ignoring case, like "property"; "Configurable" and "ConfigClass" must match exactly.
     */
    private static final String CST_ATTRIBUTE_ELEMENT = "attribute";

//  stuff for internal use
    private SAXParser saxParser = null;
    private static Location LOC = Location.getLocation(ConfigParser.class);
    /**
     * Rebuilt by every parse call and filled by the callbacks, which is why parse is synchronized.
     */
    private Properties properties;
    private Pattern pattern;


    /**
     * Namespace awareness makes the parser pass local names to startElement, which all element
     * matching relies on. With validation on, DTD errors abort the parse through error().
     */
    public ConfigParser(boolean validation) throws SAXException, ParserConfigurationException {
        final String subLoc = "ConfigParser.<init>";
        LOC.entering(subLoc);
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(validation);
      saxParser = factory.newSAXParser();
      // matches() must cover the whole value, so "Write", "Delete" and "Write , Delete" are
      // accepted and "Read" is rejected.
      pattern = Pattern.compile("\\s*Write|Delete|Write\\s*,\\s*Delete|Delete\\s*,\\s*Write\\s*");
        LOC.exiting(subLoc);
    }

    /**
     * Parses an XML stream.
     * The document tyupe and system id is added to the stream before
     * it's actually being parsed using a SAX Parser.
     *
     * @param in                    the stream to parse.
     * @param systemIdentifier      the value of the SYSTEM atribute of the DOCTYPE.
     * @param root                  the root element name of the DOCTYPE.
     * @return                      a Properties objects holding the values from
     *                              the @root element of the Xml.
     * @throws SAXException
     * @throws IOException
     */
    public synchronized Properties parse(InputStream in, String systemIdentifier, String root) throws SAXException, IOException
    {
        final String subLoc = "parse";
        LOC.entering(subLoc, new Object[]{in, systemIdentifier, root});
        // Started fresh per call, so one call's results never carry into the next.
        this.properties = new Properties();
        // The wrapper puts in a DOCTYPE for the given root and system id, or swaps one that is
        // already there, so validation always uses that DTD.
        DTDReplacer inputWrapped = new DTDReplacer(in, systemIdentifier, root);
        // This object is the content handler, error handler and entity resolver all at once.
        try {
            this.saxParser.parse(inputWrapped, this);
        } finally {
            inputWrapped.close();
        }
        LOC.exiting(subLoc, new Object[]{properties});
        return this.properties;
    }

    public void startDocument() throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
    }

    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException
    {
        // A Configurable without configclass, which only a non-validating parse lets through,
        // aborts the parse with a SAXException.
        if (sName.equals(CST_CONFIGURABLE_ELEMENT))
        {
            // this is "Configurable" element for Config instances.
            String configclass = attrs.getValue(ConfigParser.CO_ATTRIB_CONFIGCLASS);
            if (configclass == null)
            {
                throw new SAXException("Attribute " + CO_ATTRIB_CONFIGCLASS + " is missing");
            }
            properties.setProperty(ConfigParser.CO_ATTR_PREFIX + ConfigParser.CO_ATTRIB_CONFIGCLASS, configclass);

            String version = attrs.getValue(CO_ATTRIB_VERSION);
            if (version != null)
            {
                properties.setProperty(CO_ATTR_PREFIX + CO_ATTRIB_VERSION, version);
            }
            String owner = attrs.getValue(CO_ATTRIB_OWNER);
            if (owner != null)
            {
                properties.setProperty(CO_ATTR_PREFIX + CO_ATTRIB_OWNER, owner);
            }

            String restrictedAccess = attrs.getValue(CO_ATTRIB_RA);
            if (restrictedAccess != null)
            {
                // A value outside the allowed forms aborts the whole parse, not just this
                // attribute.
                Matcher matcher = pattern.matcher(restrictedAccess);
                if (matcher.matches())
                {
                    properties.setProperty(CO_ATTR_PREFIX + CO_ATTRIB_RA, restrictedAccess);
                }
                else
                {
                    throw new SAXException("Attribute " + CO_ATTRIB_RA + " = '" + restrictedAccess + "' is not valid. Possible values are (Write|Delete|Write,Delete|Delete,Write)");
                }
            }

        }
        else if (sName.equalsIgnoreCase(CST_PROPERTY_ELEMENT))
        {
            String name = attrs.getValue(CST_PROPERTY_NAME);
            String value = attrs.getValue(CST_PROPERTY_VALUE);

            // Properties can't hold null, so a property without a value is kept as NULL_MARKER. A
            // later property with the same name overwrites an earlier one.
            if (value == null)
            {
                value = NULL_MARKER;
            }
            if (name == null)
            {
                throw new SAXException("Attribute " + CST_PROPERTY_NAME + " of element " + CST_PROPERTY_ELEMENT + " is missing");
            }
            properties.setProperty(name, value);
        }
        else if (sName.equals(CST_CONFIG_CLASS_ELEMENT))
        {
            // ConfigClass element
            // we build an internal properties object which we add to the
            // main configurable properties object under a separate key, so that
            // config class attributes don't collide with configurable properties
            // (such as version, className)

            // local names are used so that namespace prefixes are ignored
            Properties classinfo = new Properties();

            // Stored with put, not setProperty, because the value is a nested Properties. A second
            // ConfigClass element replaces the first.
            for (int i = 0; i < attrs.getLength(); i++){
            	String name = attrs.getLocalName(i);
            	String value = attrs.getValue(i);
            	classinfo.setProperty(name, value);
            }

            this.properties.put(CST_CONFIG_CLASS_ATTR_KEY, classinfo);
        }
        else if (sName.equalsIgnoreCase(ConfigParser.CST_ATTRIBUTE_ELEMENT))
        {
            // ConfigClass attribute elements
            // all attributes are stored in a properties object under the attribute's name.
            String attrName = attrs.getValue(ConfigParser.CST_ATTRIBUTE_NAME);
            String name = null;
            
            // The copy holds every attribute, including "name" itself. The entry shares the key
            // space with properties, so equal names overwrite each other.
            Properties attrProperties = new Properties();
            for (int i = 0; i < attrs.getLength(); i++){
            	name  = attrs.getLocalName(i);
            	String value = attrs.getValue(i);
            	attrProperties.setProperty(name, value);	
            }
            this.properties.put(attrName, attrProperties);
        }

    }

    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {}

    //-------------------- ErrorHandler methods -----------------
    public void error(SAXParseException e) throws SAXParseException
    {
    	   // Recoverable errors, such as validation failures, are treated as fatal.
    	   throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
    	   throw e;
    }

    public void warning(SAXParseException e) throws SAXParseException
    {
    	// Warnings are only logged and never stop the parse.
    	if(LOC.beWarning()){
            LOC.warningT(e.getMessage());
    	}
    }
    //-------------- EntityResolver methods -----------------
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
    {
        InputSource inputSource = null;
        InputStream in = null;
        // E.g. "a/b/configurable.dtd" is loaded as "dtd/configurable.dtd" from this class's class
        // loader.
        int index = systemId.lastIndexOf('/');
        if (index != -1) {
					   systemId = systemId.substring(index + 1);
				}
        
        in = getClass().getClassLoader().getResourceAsStream(DTD_ROOT + systemId);
        inputSource = new InputSource(in);
        inputSource.setSystemId(systemId);
        return inputSource;
    }
}

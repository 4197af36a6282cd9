package com.torberel.config.fwk.meta;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigAttribute;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Sorter of the ConfigAttributes of a configclass.<br>
 * If there is a parent to the configClass to sort
 * and the property <b>plugin.attributesOrder.[name of the configclass to sort]</b>
 * exists in the header of the plug-in, then the algorithm
 * tries to order the old attributes (those of the parent) and new attributes
 * (those of the configClass to sort without those of the parent) nicely 
 * according to the property.<br>
 * If there is no parent to the configClass to sort
 * or the property <b>plugin.attributesOrder.[name of the configclass to sort]</b>
 * does not exist in the header of the plug-in, then the algorithm keeps the
 * sorted attributes of the parent (if any) and appends the new attributes
 * of the configClass to sort sorted nicely.
 */
public class ConfigAttributeSorter
{
    /**
     * These members hold the state of one sort run. The run is synchronized, and the static entry
     * points create a fresh sorter per call.
     */
    protected ConfigClass configClassToSort = null;
    protected ConfigClass parentOfConfigClassToSort = null;
    /**
     * The parent's sorted attributes, into which anchored sublists are spliced. It is replaced,
     * never modified in place.
     */
    protected List upperLevelOrderedSet = null;
    protected List resultOrderedSet = null;
    /**
     * Used as a set of names, with each value equal to its key. It holds names claimed by accepted
     * sublists so far.
     */
    protected Map alreadyListedAttributes = null;
    protected Locale locale = null;
    
    
    
    private static Location LOC = Location.getLocation(ConfigAttributeSorter.class);
    
    
    
    
    /**
     * Default constructor.
     * 
     * @throws ConfigException 
     *          Errors configuration occurred during the 
     *          instancialization of the class.
     */
    public ConfigAttributeSorter() throws ConfigException
    {
        super();
    }
    
    
    
    /**
     * Returns a list containing all the attributes of the 
     * specified config class sorted in a nice way.
     * <br><br>
     * The first step is to order the attributes of the parent
     * of the config class to sort. If there is no parent, then
     * this step is skipped.
     * <br>
     * The second step is to order the set of all the new attributes
     * defined by this config class. If this step already orderes some 
     * attributes, all the treated attibutes will be removed and
     * the remaining new attributes will be sorted and then added at 
     * the end of the previous ordered list.
     * 
     * 
     * @param configclass
     *          Config class to be ordered.          
     * 
     * @return List containing all the attributes of the specified 
     *          config class.
     * 
     * @throws ConfigException 
     */
    public static List sortAttributes(ConfigClass configclass)
     throws ConfigException
    {
        // A new instance per call keeps member state from being shared between callers.
        return new ConfigAttributeSorter().sortAttributesImpl(configclass);
    }

    
    
    /**
     * Returns a list containing all the attributes of the  
     * specified config class sorted in a nice way regarding 
     * the specified locale.
     * <br><br>
     * The first step is to order the attributes of the parent
     * of the config class to sort. If there is no parent, then
     * this step is skipped.
     * <br>
     * The second step is to order the set of all the new attributes
     * defined by this config class. If this step already orderes some 
     * attributes, all the treated attibutes will be removed and
     * the remaining new attributes will be sorted and then added at 
     * the end of the previous ordered list.
     * 
     * @param configclass
     *          Config class to be ordered.
     * @param locale      
     *          Locale specifying how attributes are sorted.          
     * 
     * @return List containing all the attributes of the specified 
     *          config class.
     * 
     * @throws ConfigException 
     */
    public static List<IConfigAttribute> sortAttributes(ConfigClass configclass, Locale locale)
     throws ConfigException
    {
        return new ConfigAttributeSorter().sortAttributesImpl(configclass, locale);
    }

    
    
    /**
     * @param configclass
     *          Config class to be ordered.          
     * @param locale      
     *          Locale specifying how attributes are sorted.          
     *          
     * @return List containing all the attributes of the specified 
     *          config class.
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass, Locale)
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass)
     */
    public synchronized List sortAttributesImpl(ConfigClass configclass, Locale locale)
    {
        String METHOD = "SortAttributes";
        LOC.entering(METHOD, new Object[]{configclass, locale});
        
        try {
            // Must be set before initialize, which picks the cached or locale-specific parent
            // order from it.
            this.locale = locale;
            
            LOC.infoT(METHOD, "Initializing the configclass.");
            // Runs first because retrieveOrderListProperty needs configClassToSort.
            initialize(configclass);

            LOC.infoT(METHOD, "Process list.");
            processList( retrieveOrderListProperty() );
            
            LOC.exiting(METHOD, new Object[]{resultOrderedSet});
            return resultOrderedSet;
            
        } catch(Exception e) {

            String errMsg = METHOD+": unexpected error while sorting ["+configClassToSort+"]";
            LOC.traceThrowableT(Severity.ERROR, errMsg, e);
            //In case of error return the original list without reordering.
            List result = (configClassToSort == null) ? new Vector() : new Vector(configClassToSort.getAttributesAsMap().values());
            LOC.exiting(METHOD, new Object[]{result});
            return result;
        }
    }
    
    
    
    /**
     * @param configclass
     *          Config class to be ordered.          
     *          
     * @return List containing all the attributes of the specified 
     *          config class.
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass, Locale)
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass)
     */
    public List sortAttributesImpl(ConfigClass configclass)
    {
        return sortAttributesImpl(configclass, null);
    }

    
    
    /**
     * Retrieves the order list String, which is the value 
     * of the property <b>plugin.attributesOrder.[name of the configclass to sort]</b>.
     * 
     * @return The order list String, which is the value
     *          of the property <b>plugin.attributesOrder.[name of the configclass to sort]</b>,
     *          or null if it does not exist.
     *  
     * @throws Exception
     *          Error during the retreiving of the property.
     *          
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass, Locale)
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass)
     */
    protected String retrieveOrderListProperty() 
        throws Exception
    {
        String METHOD = "retrieveOrderListProperty";
        LOC.entering(METHOD);
        
        // The bundle is "<base path>/plugin.header" and the key is "plugin.attributesOrder.<class
        // name>". For example, class "foo" under "/p" reads key "plugin.attributesOrder.foo" from
        // "/p/plugin.header".
        String result = 
            configClassToSort.getManager().getPersistentStorage().getBundleProperties(
                    configClassToSort.getUri().getBase().getPath()+"/plugin.header", 
                    "plugin.attributesOrder."+configClassToSort.getName()
                    );
                
        
        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }
    
    
    
    
    /**
     * Processes the following rules:<br>
     * 1) Process the specified list sublist by sublist.
     * 2) Add the attributes of the parent in their resulting order.
     * 3) Add the remaining new attributes in a nicely sorted set
     *    to the previous list.
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass, Locale)
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass)
     */
    protected void processList(String orderListString)
    {
        String METHOD = "processList";
        LOC.entering(METHOD, new Object[] {orderListString});
        
        //Process string orderList if it exists
        if ( orderListString != null  ) {
            
            LOC.infoT(METHOD, "The specified order list string exists.");
            
            //Process string list per string-sublist.
            StringTokenizer tokenizer = new StringTokenizer(orderListString, ";");
            
            while ( tokenizer.hasMoreElements() ) {
                
                processSubList(tokenizer.nextToken());
            }
                
        } else {
            
            LOC.debugT(METHOD, "The specified order list string is null.");
        }

        
        //Add all the old attributes in the result   in a nicely sorted set.
        resultOrderedSet.addAll(upperLevelOrderedSet);
        
        /*
         * Get all the new attributes that have not yet
         * been processed (but in the order list string).
         * And add them to the result vector.
         */
        SortedSet remainingNewAttributes = 
                    new TreeSet(new AttributeComparatorForDefaultSorting(locale)); 
            
        IConfigAttribute[] attributes = configClassToSort.getAttributes();
        
        for ( int i = 0; i < attributes.length; i++) {
            
            // Parent attributes are skipped here because they already came from
            // upperLevelOrderedSet. Names placed by an accepted sublist are skipped too.
            if ( alreadyListedAttributes.get(attributes[i].getName()) == null &&
                    isANewAttribute(attributes[i].getName()) ) {
                
                remainingNewAttributes.add(attributes[i]);
            }
        }
        
        if ( remainingNewAttributes.size() > 0 ) {
            
            LOC.infoT(METHOD, "There are remaining new attrinutes available.");
            resultOrderedSet.addAll(remainingNewAttributes);
            
        } else {
            
            LOC.infoT(METHOD, "No remaining new attrinutes.");
        }
        
        
        LOC.exiting(METHOD);
    }
    
    
    
    /**
     * Validates this sublist and inserts it into the result
     * list.
     * <br><br>
     * Validation rules:<br>
     * 
     * 1)   Reject the full sub-list if one of its attribut
     *      name appears several times.<br>
     * 2)   Reject the full sub-list if it contains 
     *      more than one old attribute.<br>
     * 3)   Reject the full sub-list if it contains 
     *      an unknown attribute name (not even a new attribute).<br>
     * 
     * @param subListString
     *          Sublist to be evaluated and inserted if it is valid.
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass, Locale)
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass)
     * 
     */
    protected void processSubList(String subListString)
    {
        // Attributes are taken only from this class, even for names that also exist in the parent.
        String METHOD = "processSubList";
        LOC.entering(METHOD, new Object[] {subListString});
        
        //Old attribute where the sublist will be inserted
        IConfigAttribute insertionAttribute = null;
        
        //Sublist to be insert.
        List sublist = new Vector();

        //Attribute name in string format
        String attributeName = null;
        
        /*
         * Parse the specified string sublist and
         * 1) validate its attributes, 
         * 2) and put them in a vector according to
         * their order string.
         */
        StringTokenizer tokenizer = new StringTokenizer(subListString, ", ");
        
        while ( tokenizer.hasMoreElements() ) {
            
            //Get attribute name as string.
            attributeName = tokenizer.nextToken();
            
            //Validation rule 1
            if ( alreadyListedAttributes.get(attributeName) != null ) {
                
                //Only logs that there is a rejection, does not throws exception.
                LOC.debugT(METHOD, "ConfigAttribute ["+attributeName+"] appears several times "+
                        "in the property [plugin.attributesOrder] of ConfigClass ["+
                        configClassToSort.getUri()+"], the following sublist will be ignored by "+
                        "the sort algorithm: ["+subListString+"].");

                //Remove all the already listed elements that are in the current sublist.
                removeInvalidSubList(sublist);
                
                LOC.exiting(METHOD);
                return;
            }
            
            // The parent attribute anchors the sublist and is added to it too. For example, parent
            // order [o1, o2, o3] with sublist "n1,o2,n2" gives [o1, n1, o2, n2, o3].
            if ( isAnOldAttribute(attributeName) ) {

                //Validation rule 2
                if ( insertionAttribute != null ) {
                    
                    //Only logs that there is a rejection, does not throws exception.
                    LOC.debugT(METHOD, "In the property [plugin.attributesOrder] of " +
                            "ConfigClass ["+configClassToSort.getUri()+"], the following " +
                            "sublist contains more than one ConfigAttribute of parent level " +
                            "and will be ignored by the sort algorithm: ["+subListString+"].");
                    
                    //Remove all the already listed elements that are in the current sublist.
                    removeInvalidSubList(sublist);
                    
                    LOC.exiting(METHOD);
                    return;
                }
                
                //Remember that this sublist belongs to this attribute.
                insertionAttribute = configClassToSort.getAttribute(attributeName); 
                
            } else if ( !isANewAttribute(attributeName) ) {
                
                //Validation rule 3
                //Only logs that there is a rejection, does not throws exception.
                LOC.debugT(METHOD, "The property [plugin.attributesOrder] of ConfigClass ["+
                        configClassToSort.getUri()+"] contains an unknown attribute name " +
                        "["+attributeName+"] and will be ignored by the sort algorithm: "+
                        "["+subListString+"].");
                
                //Remove all the already listed elements that are in the current sublist.
                removeInvalidSubList(sublist);
                
                LOC.exiting(METHOD);                
                return;
            }
            
            //Add attribute in the current sublist
            sublist.add(configClassToSort.getAttribute(attributeName));
            //Remember that the attribute has already been registered.
            alreadyListedAttributes.put(attributeName, attributeName);
        }

        //Validation: the sublist complies to the rules.
        //So insert it into the result list.

        if ( insertionAttribute != null ) {
            
            LOC.infoT(METHOD, "insert sublist");
            insertSubList(insertionAttribute, sublist);
            
        } else {
            
            LOC.infoT(METHOD, "add all");
            resultOrderedSet.addAll(sublist);     
        }        
        
        LOC.exiting(METHOD);
    }
    
    
    
    /**
     * Removes all the attributes of the specified sublist 
     * from the already listed attributes' map.
     * 
     * @param sublist
     *          Sublist that contained invalid attributes
     *          and that has to be removed from the 
     *          already listed attributes.
     */
    protected void removeInvalidSubList(List sublist)
    {
        String METHOD = "removeInvalidSubList";
        LOC.entering(METHOD, new Object[] {sublist});
        
        Iterator iter = sublist.iterator();
        while ( iter.hasNext() ) {
            alreadyListedAttributes.remove(((IConfigAttribute)iter.next()).getName());
        }
        
        LOC.exiting(METHOD);
    }
    
    
    
    /**
     * Looks for the insertionAttribute and inserts the
     * specified sublist where the insertionAttribute was.
     * <br><br>
     * Example:
     * <br>
     * previous list = [o1, o2, n1, o3, n2, n3, o4, n4, o5, o6, n5]
     * <br>
     * insertionAttribute = o3
     * <br>
     * insertionSubList = [n6, n7, n8]
     * <br>
     * new list = [o1, o2, n1, n6, n7, n8, n2, n3, o4, n4, o5, o6, n5]
     * 
     * 
     * @param insertionAttribute
     *          Old attribute where the sublist will be inserted.
     * @param insertionSubList
     *          New list of attributes that has to be inserted
     *          into the previous set.
     *          
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass, Locale)
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass)
     */
    protected void insertSubList(IConfigAttribute insertionAttribute, List insertionSubList)
    {
        String METHOD = "insertSubList";
        LOC.entering(METHOD, new Object[]{insertionAttribute, insertionSubList});
        
        // A new list is built rather than edited during iteration. This also leaves the list from
        // the parent untouched.
        List newUpperLevelOrderedSet = new Vector();
                
        IConfigAttribute currentAttribute = null;
        Iterator iter = upperLevelOrderedSet.iterator();
        
        while ( iter.hasNext() ) {
            
            currentAttribute = (IConfigAttribute) iter.next();
            
            // Matching is by name. Every attribute other than the anchor keeps its relative
            // position.
            if ( insertionAttribute.getName().equals(currentAttribute.getName()) ) {
                //Insert sublist at this position.
                newUpperLevelOrderedSet.addAll(insertionSubList);
            } else {
                //Insert current attribute into new list.
                newUpperLevelOrderedSet.add(currentAttribute); 
            }
        }
        
        //Replace the previous set by the new.
        upperLevelOrderedSet = newUpperLevelOrderedSet;
        
        LOC.exiting(METHOD);
    }
    
    
    
    /**
     * Creates all the attributes members:<br>
     * 
     * 1) the class of the attributes to be sorted<br>
     * 2) the parent of the class of the attributes to be sorted<br>
     * 3) the already listed attributes (creates an empty map)<br>
     * 4) the result ordered set of attributes (creates a new empty vector)<br>
     * 5) the list of the old attributes (of the parent of the configclass to sort, sorts them).
     * 
     * @param configclass
     *          Config class to be ordered.
     *          
     * @throws ConfigException 
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass, Locale)
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass)
     */
    protected void initialize(ConfigClass configclass)
        throws ConfigException
    {
        String METHOD = "initialize";
        LOC.entering(METHOD, new Object[]{configclass});
        
        // The thrown exception is caught in sortAttributesImpl, which then returns an empty list.
        if ( configclass == null ) {
            
            LOC.infoT(METHOD, "The specified configclass is null.");
            ConfigException ce = new ConfigException("cannot sort a null configclass"); 
            LOC.throwing(ce);
            throw ce;
        }

        //Reference to the current class
        configClassToSort = configclass;
        //Reference to the parent of the class
        parentOfConfigClassToSort = (ConfigClass)configClassToSort.getParent();

        resultOrderedSet = new Vector();
        alreadyListedAttributes = new HashMap();
                
        if ( parentOfConfigClassToSort != null ) {
            
            LOC.infoT(METHOD, "Parent of configclass to sort exists.");
            
            //Compute order on parent attributes if there is a parent
            if ( locale == null ) {

                //The result will be cached by the configclass.
                LOC.infoT(METHOD, "No locale -> result is cached by the configclass!");
                upperLevelOrderedSet = parentOfConfigClassToSort.getSortedAttributesAsList();
            } else {
                
                //The result will not be cached by the configclass.
                LOC.infoT(METHOD, "locale available -> result is not cached by the configclass!");
                upperLevelOrderedSet = parentOfConfigClassToSort.getSortedAttributesAsList(locale);
            }
            
        } else {
            LOC.infoT(METHOD, "No parent of configclass to sort -> upepr level order set.");
            // Without a parent, every attribute of the class counts as new.
            upperLevelOrderedSet = new Vector();
        }

        LOC.exiting(METHOD);
    }
    
    
    
    /**
     * Tests if the specified attribute is an old attribute,
     * in other words if there exists an attribute in the 
     * parent class with the same name.
     * 
     * @param name  
     *          The name of the attribute to test.
     *          
     * @return true if an attribute in the parent exists
     *          with the same name, and false otherwise
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass, Locale)
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass)
     */
    private boolean isAnOldAttribute(String name)
    {
        String METHOD = "isAnOldAttribute";
        LOC.entering(METHOD, new Object[] {name});
        
        // Without a parent nothing is old, so no sublist is ever anchored and all accepted
        // sublists are appended in order.
        if ( parentOfConfigClassToSort == null ) {
            
            LOC.infoT(METHOD, "No parent of configclass to sort.");
            
            // Exit is traced only when path tracing is on, which avoids building the argument
            // array otherwise.
            if ( LOC.bePath() ) {
                LOC.exiting(METHOD, new Object[] {Boolean.FALSE});
            }
            return false;
            
        } else {
            
            boolean result = parentOfConfigClassToSort.getAttribute(name) != null;
            if ( LOC.bePath() ) {
                LOC.exiting(METHOD, new Object[] {new Boolean(result)});
            }
            return result;
        }
    }

    
    
    /**
     * Tests if the specified attribute is a new attribute,
     * in other words if there exists an attribute with the
     * same name that is defined by the current configclass
     * and not by the parent.
     * 
     * @param name  
     *          The name of the attribute to test.
     *          
     * @return true if an attribute with the same name 
     *          exists that is defined by the current 
     *          configclass but not by the parent.
     * 
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass, Locale)
     * @see ConfigAttributeSorter#sortAttributes(ConfigClass)
     */
    private boolean isANewAttribute(String name)
    { 
        String METHOD = "isANewAttribute";
        LOC.entering(METHOD, new Object[] {name});
        
        // A name present in the parent is old, even when this class also defines it.
        if ( isAnOldAttribute(name) ) {
            
            String msg = "The specified attribute [name = "+name+"] is an old attribute.";
            LOC.infoT(METHOD, msg);
            
            if ( LOC.bePath() ) {
                LOC.exiting(METHOD, new Object[] {Boolean.FALSE});
            }
            return false;
        }
        
        //It is a new attribute if it exists in the current configclass.
        boolean result = configClassToSort.getAttribute(name) != null; 
        
        if ( LOC.bePath() ) {
            LOC.exiting(METHOD, new Object[] {new Boolean(result)});
        }
        return result;
    }
}

package com.torberel.config.fwk;

/**
 * URI for local hierarchical namespace providing:
 * <ul>
 * <li>a concept for local hierarchical namespace
 * <li>backward compatible extensions (optional elements in url)
 * <li>absolute ("config://local/..") and relative ("./..") path definitions
 * <ul>
 * 
 */
public interface IConfigUri
{
    /**
     * String for scheme of config URIs.
     */
    public static final String SCHEME = "config";

    /**
     * String for authority of local URIs.
     */
    public static final String LOCAL_AUTHORITY = "local";

    /**
     * String for path separation (see RFC).
     */
    public static final String PATH_SEPARATOR = "/";

    /**
     * String for query separation.
     */
    public static final String QUERY_SEPARATOR = "&";

    /**
     * String for parameter assignment.
     */
    public static final String QUERY_OPERATOR = "=";

    /**
     * Character for path separation.
     */
    public static final char PATH_SEPARATOR_CHAR = '/';

    /**
     * Character for query separation.
     */
    public static final char QUERY_SEPARATOR_CHAR = '&';

    /**
     * Character for query assignment.
     */
    public static final char QUERY_OPERATOR_CHAR = '=';

    /**
     * Returns the authority of an hierarchical URI.
     * 
     * <p>
     * The authority component determines the naming authority governing the
     * rest of the hierarchical part of the URI. For config URIs it is
     * "<code>local</code>", an other value is reserved for future use. A
     * <code>null</code> <em>authority</em> means the value is undefined.
     * 
     * @return The authority component of this URI, or <code>null</code> if the
     *         authority is undefined
     */
    public String getAuthority();

    /**
     * Returns the decoded path component of this URI.
     * 
     * <p>
     * The path component is always defined for hierarchical URIs. For config
     * URIs it is at least "<code>/</code>". For opaque URIs it is
     * <code>null</code>.
     * <p>
     * For proper ConFW URI and UCP path stuff the following is <em>forbidden
     * </em>:
     * <ul>
     * <li><code>basename</code> and <code>extension</code> must <b>always</b>
     * be parsed from the <code>path</code> component with toBase() method!!
     * <li>escaped path stuff needs the Escape(0x00) char!!
     * </ul>
     * 
     * @return The decoded path component of this URI, or <code>null</code>
     *         if the path is undefined
     */
    public String getPath();

    /**
     * Returns an array of string containing the segments that make up this URI's
     * path.
     * 
     * <p>
     * <blockquote> /<em>a</em>/<em>b</em>/<em>c</em> </blockquote> <br>
     * <blockquote><code>getPathSegments() = {"<em>a</em>", "<em>b</em>", "<em>c</em>"}</code></blockquote>
     * <br>
     * <blockquote> <em>a</em>/<em>b</em>/<em>c</em> </blockquote> <br>
     * <blockquote><code>getPathSegments() = {"<em>a</em>", "<em>b</em>", "<em>c</em>"}</code></blockquote>
     * <p>
     * 
     * 
     * @return A String array of path segments (as String). The array returned is
     *         a new array. It is not a reference to an internal data structure.
     */
    public String[] getPathSegments();

    /**
     * Returns the decoded query component of a hierarchical URI.
     * 
     * @return The decoded query component of this URI, or <code>null</code>
     *         if the query is undefined
     */
    public String getQuery();

    /**
     * Returns the decoded fragment component of a hierarchical URI.
     * 
     * @return The decoded fragment component of this URI, or <code>null</code>
     *         if the fragment is undefined
     */
    public String getFragment();

    /**
     * Returns the base ('scheme://authority/') of an absolute URI.
     * 
     * <p>
     * The base component is always defined for absolute URIs. For relative URIs
     * it is <code>null</code>.
     * 
     * @return The base component of this URI, or <code>null</code> if the
     *         base is undefined
     * 
     * @see #getPath()
     */
    public IConfigUri getBase();

    /**
     * Tells whether or not this URI is absolute. A URI reference is called
     * <i>absolute</i> if it starts with a scheme ("<i>scheme</i>:") component.
     * It is called <i>relative</i> otherwise.
     * 
     * @return <code>true</code> if, and only if, this URI reference is
     *         absolute
     */
    public boolean isAbsolute();

    /**
     * Tells whether or not this URI's path component starts with an '/'.
     * 
     * <p>
     * See URI conventions -
     * <a href="http://www.ietf.org/rfc/rfc2396.txt">RFC2396</a>
     * 
     * @return <code>true</code> if, and only if, this URI reference is an
     *         absolute path to its scheme ("<i>scheme</i>://<i>authority</i>/xxx/yyy")
     */
    public boolean isAbsolutePath();

    /**
     * Resolves the given URI by the 'get' methods of its <code>IConfigUri</code>
     * class.
     * <p>
     * This method constructs hierarchical URIs with the given URI as context.
     * Note that the concept of Authority and Base is sth. server side
     * IConfigUri implementations must care about, but are not supported by
     * this and other interface methods!
     * <p>
     * The parsing and resolving is partly spec specific. <b>See URI conventions</b>
     * <a href="http://www.ietf.org/rfc/rfc2396.txt">RFC2396</a><br>
     * <b>Syntax:</b> [scheme:][authority][path][?query]#fragment [ ] = follows
     * on optional basis; { } = additional data elements for ConFW URI<br>
     * Note that every config URI must declare his authority type by its method
     * <code>getSchemeSpecificPart()</code> parsing!!
     * 
     * 
     * @return The resolved URI, or <code>null</code> if it could not be
     *         resolved
     */
    public IConfigUri resolve(IConfigUri context);

    /**
     * Returns a canonical version of this URI's path component, using the same
     * algorithm as the <code>File</code> {@link java.io.File#getCanonicalPath()
     * getCanonicalPath}(including operator substitution) method applied to
     * paths of the underlying file system.
     * <p>
     * This probably yields a <i>minimal </i> form for many URIs.
     * <p>
     * If this URI's path component is either an absolute path an absolute pah
     * must be return, if this URI's path component has at least one leading "./" it
     * should contain a maximum of leading "../"s.<br>
     * This URI will be equal to the returned URI if, and only if, one of the
     * following conditions holds:
     * <ul>
     * <li>Its path is already canonical.
     * <li>It is relative and its path is unchanged by normalization.
     * </ul>
     * 
     * @return A URI equivalent to this URI, but whose path is in canonical form
     */
    public IConfigUri normalize();

    /**
     * Returns the content of this URI as a string.
     * <p>
     * If this URI was created by invoking one of the constructors, the returned
     * string is simply the URI string specified in the constructor, after
     * encoding the <code>unavoidableC</code>. Otherwise it is
     * constructed from this URI's components as specified.
     * 
     * 
     * @return The string form of this URI
     */
    public String toString();

}

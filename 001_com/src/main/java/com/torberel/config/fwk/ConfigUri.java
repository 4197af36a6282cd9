package com.torberel.config.fwk;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Among the public methods, only resolveOnBase and setConfigType change an instance after a
 * constructor has set its parts.
 */
public class ConfigUri implements IConfigUri, Serializable {
	private static final long serialVersionUID = -6331013269002145137L;
	private static Location LOC = Location.getLocation(ConfigUri.class);
	private String authority = null;
	private String path = null;
	private String fragment = null;
	/**
	 * segments, uriToString and baseUri are lazy caches for getPathSegments, toString and getBase.
	 * resolveOnBase is the only method that clears them, and it does so before changing the parts.
	 */
	private String[] segments = null;
	private String uriToString = null;
	private IConfigUri baseUri = null;
	/**
	 * True exactly when authority is non-null; every assignment to authority recomputes it.
	 */
	private boolean isAbsolute = true;
	public static final int INITIAL_STRING_BUFFER_SIZE = 32;
	/**
	 * Set by the ConfigType constructors or setConfigType; parsing, printing and resolving never
	 * read it.
	 */
	public ConfigType type;

	/**
	 * Checked construction from parts. The query argument only appears in the error message, so
	 * getQuery still returns null.
	 */
	public ConfigUri(String authority, String path, String query, String fragment) throws InvalidConfigUriFormat {
		this(authority, path, query, fragment, true);
	}

	public ConfigUri(String uri, ConfigType type) throws InvalidConfigUriFormat {
		this(uri);
		this.type = type;
	}

	/**
	 * Parses uri, then replaces any authority it held with autority. An empty autority leaves the
	 * URI relative, and one containing '#', '/', '=', '?' or '\' throws.
	 */
	public ConfigUri(String autority, String uri, ConfigType type) throws InvalidConfigUriFormat {
		this(uri);
		setAuthority(autority);
		this.type = type;
	}

	public void setConfigType(ConfigType type) {
		this.type = type;
	}

	public ConfigType getConfigType() {
		return this.type;
	}

	public ConfigUri(String uri) throws InvalidConfigUriFormat {
		String METHOD = "ConfigUri";
		LOC.entering("ConfigUri", new Object[] { uri });
		try {
			extractUriParts(uri.replace('\\', '/'));
			checkValidity();
		} catch (Exception e) {
			String errMsg = "Invalid config uri [" + uri + "]";
			LOC.traceThrowableT(Severity.ERROR, "ConfigUri: " + errMsg, e);
			InvalidConfigUriFormat uriExp = new InvalidConfigUriFormat(ConfigUri.class.getName() + ".error001", errMsg, new Object[] { uri.toString(), e }, e);

			LOC.throwing(uriExp);
			throw uriExp;
		}
		LOC.exiting("ConfigUri");
	}

	/**
	 * Copies the authority, path and fragment without re-checking them. The caches start empty,
	 * and type is not assigned.
	 */
	public ConfigUri(IConfigUri uri) throws InvalidConfigUriFormat {
		String METHOD = "ConfigUri";
		LOC.entering("ConfigUri", new Object[] { uri });
		if (uri == null) {
			LOC.debugT("ConfigUri", "The specified URI is null.");

			InvalidConfigUriFormat e = new InvalidConfigUriFormat("cannot clone a null config uri !");

			LOC.throwing(e);
			throw e;
		}

		this.authority = uri.getAuthority();
		this.isAbsolute = (this.authority != null);
		this.path = uri.getPath();
		this.fragment = uri.getFragment();
		LOC.exiting("ConfigUri");
	}

	/**
	 * With check true, the setters validate and normalise the parts (empty becomes null, and the
	 * path goes through convertPath). With check false, the values are stored as given; getBase
	 * and resolve use this for parts taken from existing URIs.
	 */
	protected ConfigUri(String authority, String path, String query, String fragment, boolean check) throws InvalidConfigUriFormat {
		String METHOD = "ConfigUri";
		if (LOC.bePath()) {
			LOC.entering("ConfigUri", new Object[] { authority, path, query, fragment, Boolean.valueOf(check) });
		}
		try {
			if (check) {
				LOC.infoT("ConfigUri", "Check the input params and then set them.");

				setAuthority(authority);
				setPath(path);

				setFragment(fragment);
				checkValidity();
			} else {
				LOC.infoT("ConfigUri", "Only set the input params.");
				this.authority = authority;
				this.isAbsolute = (this.authority != null);
				this.path = path;
				this.fragment = fragment;
			}
			LOC.infoT("ConfigUri", "Computes the hashcode.");
		} catch (Exception e) {
			String errMsg = "ConfigUri: Cannot construct a ConfigUri";
			LOC.traceThrowableT(Severity.ERROR, errMsg, e);
			InvalidConfigUriFormat uriExp = new InvalidConfigUriFormat(ConfigUri.class.getName() + ".error002", "cannot construct a ConfigUri with the following parameters: [authority=" + authority + "] " + "[path=" + path + "] " + "[query=" + query + "] " + "[fragment=" + fragment + "]", new Object[] { authority, path, query, fragment, e }, e);

			LOC.throwing(uriExp);
			throw uriExp;
		}
		LOC.exiting("ConfigUri");
	}

	public String getAuthority() {
		return this.authority;
	}

	public String getPath() {
		// A root path "/" is reported as "". resolveOnBase depends on this: base path "/" with
		// relative path "b" gives "" + "/" + "b" = "/b", not "//b".
		return (this.path != null) && (this.path.equals("/")) ? "" : this.path;
	}

	/**
	 * Splits the stored path on both separators once and caches the result. StringTokenizer drops
	 * empty tokens, so "/a//b" gives {"a","b"}, and a null path gives an empty array. The cached
	 * array itself is returned on each call, and an unexpected exception returns null.
	 */
	public String[] getPathSegments() {
		String METHOD = "getPathSegments";
		LOC.entering("getPathSegments");
		try {
			if (this.segments == null) {
				LOC.infoT("getPathSegments", "First initialization of the path segments.");

				Vector tmpSegments = new Vector();
				if (this.path != null) {
					LOC.infoT("getPathSegments", "The path [" + this.path + "] is OK");
					StringTokenizer tokenizer = new StringTokenizer(this.path, "/\\");
					while (tokenizer.hasMoreTokens())
						tmpSegments.addElement(tokenizer.nextToken());
				} else {
					LOC.debugT("getPathSegments", "The specified path is null.");
				}
				this.segments = ((String[]) tmpSegments.toArray(new String[tmpSegments.size()]));
			} else {
				LOC.infoT("getPathSegments", "The path segments are available.");
			}
			LOC.exiting("getPathSegments", new Object[] { this.segments });
			return this.segments;
		} catch (Exception e) {
			LOC.traceThrowableT(Severity.ERROR, "getPathSegments", e);
			LOC.exiting("getPathSegments", new Object[] { null });
		}
		return null;
	}

	public String getQuery() {
		return null;
	}

	public String getFragment() {
		return this.fragment;
	}

	/**
	 * Builds once a URI with the same authority and the path cut before its last '/', with no
	 * fragment. A slash at position 0, or no slash, gives a null base path: "/a/b" gives "/a",
	 * while "/a" and "a" give none. If construction fails, null is returned and the next call
	 * tries again.
	 */
	public IConfigUri getBase() {
		String METHOD = "getBase";
		LOC.entering("getBase");
		if (this.baseUri == null) {
			LOC.infoT("getBase", "First initialization of the base URI.");
			try {
				String basePath = null;
				if (this.path != null) {
					LOC.infoT("getBase", "The ConfigUri path is OK.");
					int lastSlashIndex = this.path.lastIndexOf("/");
					if (lastSlashIndex > 0) {
						basePath = this.path.substring(0, lastSlashIndex);
					}
				} else {
					LOC.debugT("getBase", "The ConfigUri path is null.");
				}
				this.baseUri = new ConfigUri(this.authority, basePath, null, null, false);
				LOC.exiting("getBase", new Object[] { this.baseUri });
				return this.baseUri;
			} catch (Exception e) {
				LOC.traceThrowableT(Severity.ERROR, "getBase", e);
			}
		}
		LOC.exiting("getBase", new Object[] { this.baseUri });
		return this.baseUri;
	}

	public boolean isAbsolute() {
		return this.isAbsolute;
	}

	/**
	 * Tests the stored path rather than getPath, so "/" counts as rooted. Both separators are
	 * accepted because paths stored through the unchecked constructor are not converted.
	 */
	public boolean isAbsolutePath() {
		String METHOD = "isAbsolutePath";
		LOC.entering("isAbsolutePath");

		if (this.path == null) {
			LOC.debugT("isAbsolutePath", "The ConfigUri path is null.");
			if (LOC.bePath()) {
				LOC.exiting("isAbsolutePath", new Object[] { Boolean.FALSE });
			}
			return false;
		}
		LOC.debugT("isAbsolutePath", "The ConfigUri path is available.");
		boolean result = (this.path.startsWith("/")) || (this.path.startsWith("\\"));
		if (LOC.bePath()) {
			LOC.exiting("isAbsolutePath", new Object[] { Boolean.valueOf(result) });
		}
		return result;
	}

	/**
	 * Resolves uri only when this URI has an authority and uri has none. Otherwise, and on any
	 * unexpected exception, uri itself is returned. The argument is copied unchecked, and the copy
	 * is merged with this URI through resolveOnBase.
	 */
	public IConfigUri resolve(IConfigUri uri) {
		String METHOD = "resolve";
		LOC.entering("resolve", new Object[] { uri });
		try {
			if ((uri == null) || (!isAbsolute()) || (uri.isAbsolute())) {
				String msg = "Nothing to do with the specified uri [" + uri + "]. This ConfigUri object isAbsolute() = " + isAbsolute() + ".";

				LOC.infoT("resolve", msg);
				LOC.exiting("resolve", new Object[] { uri });
				return uri;
			}
			LOC.infoT("resolve", "Try to do the resolve.");
			ConfigUri resolvedUri = new ConfigUri(uri.getAuthority(), uri.getPath(), uri.getQuery(), uri.getFragment(), false);

			resolvedUri.resolveOnBase(this);
			LOC.exiting("resolve", new Object[] { resolvedUri });
			return resolvedUri;
		} catch (Exception e) {
			String errMsg = "resolve: An unexpected error while resolving the uri [" + uri + "].";
			LOC.traceThrowableT(Severity.ERROR, errMsg, e);
		}
		LOC.exiting("resolve", new Object[] { uri });
		return uri;
	}

	public void resolveOnBase(IConfigUri base) {
		String METHOD = "resolveOnBase";
		LOC.entering("resolveOnBase", new Object[] { base });

		if ((base == null) || (!base.isAbsolute()) || (isAbsolute())) {
			String msg = "Nothing to do with the specified base uri [" + base + "]. This ConfigUri object isAbsolute() = " + isAbsolute() + ".";

			LOC.debugT("resolveOnBase", msg);
			LOC.exiting("resolveOnBase");
			return;
		}
		// Drops the cached string, segments and base before the parts change; the toString call at
		// the end rebuilds the string.
		this.uriToString = null;
		this.segments = null;
		this.baseUri = null;
		this.authority = base.getAuthority();
		this.isAbsolute = (this.authority != null);
		if (getPath() == null) {
			LOC.infoT("resolveOnBase", "The ConfigUri object path is null.");

			this.path = base.getPath();
		} else {
			// The rooted path is kept as it is. The cached string was already cleared, so the next
			// toString call rebuilds it with the new authority.
			if (isAbsolutePath()) {
				LOC.infoT("resolveOnBase", "The ConfigUri object path is absolute.");

				LOC.exiting("resolveOnBase");
				return;
			}
			if ((this.path != null) && (base.getPath() != null)) {
				LOC.infoT("resolveOnBase", "The ConfigUri object path is OK and the specified base path is OK.");

				this.path = (base.getPath() + "/" + this.path);
			} else {
				if (this.path != null) {
					LOC.infoT("resolveOnBase", "The ConfigUri object path is OK");

					// With no base path, the relative path is rooted, so "b" becomes "/b".
					this.path = ("/" + this.path);
				}
			}
		}
		toString();

		LOC.exiting("resolveOnBase");
	}

	public IConfigUri normalize() {
		return this;
	}

	@Override
	public String toString() {
		String METHOD = "toString";
		LOC.entering("toString");

		if (this.uriToString == null) {
			LOC.infoT("toString", "First initailization of the string value for this object.");
			int length = 0;
			if (this.path != null) {
				LOC.infoT("toString", "The path param is available.");

				length = this.path.length();
			} else {
				LOC.infoT("toString", "The path param is null.");
			}
			if (this.authority != null) {
				length += this.authority.length();
			}
			if (this.fragment != null) {
				LOC.infoT("toString", "The fragment param is available.");

				length += this.fragment.length();
			} else {
				LOC.infoT("toString", "The fragment param is null.");
			}

			// The capacity only avoids regrowth; it does not affect the resulting text.
			StringBuffer uri = new StringBuffer(INITIAL_STRING_BUFFER_SIZE + length);

			if (isAbsolute()) {
				LOC.infoT("toString", "The ConfigUri object is absolute.");

				uri.append("config");
				uri.append("://");
				uri.append(this.authority);
			}
			if (this.path != null) {
				LOC.infoT("toString", "The path param is available.");

				uri.append(this.path);
			} else {
				LOC.infoT("toString", "The path param is null.");
			}
			if (this.fragment != null) {
				LOC.infoT("toString", "The fragment param is available.");

				uri.append("#");
				uri.append(this.fragment);
			} else {
				LOC.infoT("toString", "The fragment param is null.");
			}

			this.uriToString = uri.toString();
			// Only a relative URI without a path or with a rooted path is given the local authority.
			if (!isAbsolute() && ((this.path == null) || isAbsolutePath())) {
				this.uriToString = ("config://local" + this.uriToString);
			}
		}
		LOC.exiting("toString", new Object[] { this.uriToString });
		return this.uriToString;
	}

	/**
	 * Rejects bad characters through checkValidCharacters and stores "" as null. isAbsolute is
	 * then updated to match, so an empty authority makes the URI relative.
	 */
	protected void setAuthority(String authority) throws InvalidConfigUriFormat {
		String METHOD = "setAuthority";
		LOC.entering("setAuthority", new Object[] { authority });

		checkValidCharacters(authority);
		this.authority = (authority == null ? null : authority.length() > 0 ? authority : null);
		this.isAbsolute = (this.authority != null);

		LOC.exiting("setAuthority");
	}

	protected void setPath(String path) throws InvalidConfigUriFormat {
		String METHOD = "setPath";
		LOC.entering("setPath", new Object[] { path });

		// Null and empty paths both become null. Any other path goes through convertPath, which
		// throws on '#', '=' or '?'.
		if ((path != null) && (path.length() > 0)) {
			LOC.infoT("setPath", "The specified new path value is OK.");

			this.path = convertPath(path);
		} else {
			LOC.infoT("setPath", "The specified new path [ " + path + " ] is invalid.");

			this.path = null;
		}

		LOC.exiting("setPath");
	}

	protected void setFragment(String fragment) throws InvalidConfigUriFormat {
		String METHOD = "setFragment";
		LOC.entering("setFragment", new Object[] { fragment });

		checkValidCharacters(fragment);
		// An empty fragment is stored as null, so toString prints no '#'.
		this.fragment = (fragment == null ? null : fragment.length() > 0 ? fragment : null);

		LOC.exiting("setFragment");
	}

	/**
	 * Does nothing in this class. The string constructor and the checked constructor call it after
	 * all parts are set, so an overriding subclass sees the final parts.
	 */
	protected void checkValidity() throws InvalidConfigUriFormat {
	}

	protected void extractUriParts(String uri) throws InvalidConfigUriFormat {
		String METHOD = "extractUriParts";
		LOC.entering("extractUriParts", new Object[] { uri });

		int index = uri == null ? -1 : 0;
		index = index > -1 ? extractSchemeFromUri(uri, index) : index;
		index = index > -1 ? extractAuthorityFromUri(uri, index) : index;
		index = index > -1 ? extractPathFromUri(uri, index) : index;
		index = index > -1 ? extractQueryFromUri(uri, index) : index;
		index = index > -1 ? extractFragmentFromUri(uri, index) : index;

		LOC.exiting("extractUriParts");
	}

	protected int extractSchemeFromUri(String uri, int start) throws InvalidConfigUriFormat {
		String METHOD = "extractSchemeFromUri";
		if (LOC.bePath()) {
			LOC.entering("extractSchemeFromUri", new Object[] { uri, Integer.valueOf(start) });
		}
		int index = uri.indexOf("://", start);
		if (index < 0) {
			LOC.infoT("extractSchemeFromUri", "No scheme within this uri.");
			if (LOC.bePath()) {
				LOC.exiting("extractSchemeFromUri", new Object[] { Integer.valueOf(start) });
			}

			return start;
		}

		if (!"config".equals(uri.substring(start, index))) {
			LOC.debugT("extractSchemeFromUri", "Invalid scheme.");

			InvalidConfigUriFormat e = new InvalidConfigUriFormat(ConfigUri.class.getName() + ".error005", "Invalid scheme [" + uri.substring(start, index) + "]", new Object[] { uri.substring(start, index) });

			LOC.throwing(e);
			throw e;
		}
		LOC.infoT("extractSchemeFromUri", "return the uri without the beginning part ('config:')");
		int result = index + 1;
		if (LOC.bePath()) {
			LOC.exiting("extractSchemeFromUri", new Object[] { Integer.valueOf(result) });
		}
		return result;
	}

	protected int extractAuthorityFromUri(String uri, int start) throws InvalidConfigUriFormat {
		String METHOD = "extractAuthorityFromUri";
		if (LOC.bePath())
			LOC.entering("extractAuthorityFromUri", new Object[] { uri, Integer.valueOf(start) });
		int index;
		// Without a leading "//", the URI gets no authority and the whole remainder is left for
		// the path.
		if (uri.startsWith("//", start)) {
			LOC.infoT("extractAuthorityFromUri", "The URI starts width '//'.");

			int slashIndex = uri.indexOf("/", start + 2);
			int queryIndex = uri.indexOf("?", start + 2);
			int fragmentIndex = uri.indexOf("#", start + 2);
			// Picks the nearer of '/' and '?' that exists, and -1 only if neither is found;
			// slashIndex -1 and queryIndex 5 give 5.
			index = slashIndex < queryIndex ? slashIndex > -1 ? slashIndex : queryIndex : queryIndex > -1 ? queryIndex : slashIndex;

			index = index < fragmentIndex ? index > -1 ? index : fragmentIndex : fragmentIndex > -1 ? fragmentIndex : index;

			if (index < 0) {
				LOC.infoT("extractAuthorityFromUri", "No path found, so it's an Authority URI.");

				setAuthority(uri.substring(start + 2));
				if (LOC.bePath()) {
					LOC.exiting("extractAuthorityFromUri", new Object[] { Integer.valueOf(-1) });
				}
				return -1;
			}
			if (index == start) {
				LOC.infoT("extractAuthorityFromUri", "No authority found.");

				setAuthority(null);
				if (LOC.bePath()) {
					LOC.exiting("extractAuthorityFromUri", new Object[] { Integer.valueOf(start) });
				}
				return start;
			}
			LOC.infoT("extractAuthorityFromUri", "Extract only the authority part of the uri ('//authority').");

			setAuthority(uri.substring(start + 2, index));
			if (LOC.bePath()) {
				LOC.exiting("extractAuthorityFromUri", new Object[] { Integer.valueOf(index) });
			}
			return index;
		}

		LOC.infoT("extractAuthorityFromUri", "The URI doesn't start width '//'.");

		setAuthority(null);
		if (LOC.bePath()) {
			LOC.exiting("extractAuthorityFromUri", new Object[] { Integer.valueOf(start) });
		}
		return start;
	}

	/**
	 * Takes everything up to the nearer '?' or '#' as the path, choosing the nearest existing
	 * index the same way as the authority step. When the delimiter sits at start, the path is set
	 * to null and the cursor does not move.
	 */
	protected int extractPathFromUri(String uri, int start) throws InvalidConfigUriFormat {
		String METHOD = "extractPathFromUri";
		LOC.entering("extractPathFromUri", new Object[] { uri, Integer.valueOf(start) });

		int queryIndex = uri.indexOf("?", start);
		int fragmentIndex = uri.indexOf("#", start);
		int index = queryIndex < fragmentIndex ? queryIndex > -1 ? queryIndex : fragmentIndex : fragmentIndex > -1 ? fragmentIndex : queryIndex;

		if (index < 0) {
			LOC.infoT("extractPathFromUri", "The path is not followed by a query or a fragment.");

			setPath(uri.substring(start));
			if (LOC.bePath()) {
				LOC.exiting("extractPathFromUri", new Object[] { Integer.valueOf(-1) });
			}
			return -1;
		}
		if (index == start) {
			LOC.infoT("extractPathFromUri", "The uri doesn't contain a path.");

			setPath(null);
			if (LOC.bePath()) {
				LOC.exiting("extractPathFromUri", new Object[] { Integer.valueOf(start) });
			}
			return start;
		}
		LOC.infoT("extractPathFromUri", "extract only the path part of this uri ('/path[?|#]')");

		setPath(uri.substring(start, index));
		if (LOC.bePath()) {
			LOC.exiting("extractPathFromUri", new Object[] { Integer.valueOf(index) });
		}
		return index;
	}

	/**
	 * Skips the query; the text between '?' and '#' is not stored anywhere. Returns -1 when no '#'
	 * follows, which ends parsing, and otherwise the index of '#'. For "?#" the returned start + 1
	 * is that same '#' index.
	 */
	protected int extractQueryFromUri(String uri, int start) throws InvalidConfigUriFormat {
		String METHOD = "extractQueryFromUri";
		LOC.entering("extractQueryFromUri", new Object[] { uri, Integer.valueOf(start) });
		int index;
		if (uri.startsWith("?", start)) {
			LOC.infoT("extractQueryFromUri", "The uri starts with ? -> query string.");

			index = uri.indexOf("#", start);
			if (index < 0) {
				LOC.infoT("extractQueryFromUri", "The query go to the end of string.");
				if (LOC.bePath()) {
					LOC.exiting("extractQueryFromUri", new Object[] { Integer.valueOf(-1) });
				}
				return -1;
			}
			if (index == start + 1) {
				LOC.infoT("extractQueryFromUri", "No query in the specified string.");
				int result = start + 1;
				if (LOC.bePath()) {
					LOC.exiting("extractQueryFromUri", new Object[] { Integer.valueOf(result) });
				}
				return result;
			}

			LOC.infoT("extractQueryFromUri", "The query is substring in the specified string.");
			if (LOC.bePath()) {
				LOC.exiting("extractQueryFromUri", new Object[] { Integer.valueOf(index) });
			}
			return index;
		}

		LOC.infoT("extractQueryFromUri", "No query in the specified uri.");
		if (LOC.bePath()) {
			LOC.exiting("extractQueryFromUri", new Object[] { Integer.valueOf(start) });
		}
		return start;
	}

	protected int extractFragmentFromUri(String uri, int start) throws InvalidConfigUriFormat {
		String METHOD = "extractFragmentFromUri";
		LOC.entering("extractFragmentFromUri", new Object[] { uri, Integer.valueOf(start) });

		if ((!uri.startsWith("#", start)) || (uri.length() <= start + 1)) {
			if (uri.length() > start + 1) {
				LOC.debugT("extractFragmentFromUri", "Unexpected uri fragment.");
				InvalidConfigUriFormat e = new InvalidConfigUriFormat(ConfigUri.class.getName() + ".error006", "Unexpected uri fragment [" + uri.substring(start) + "]", new Object[] { uri.substring(start) });

				LOC.throwing(e);
				throw e;
			}

			LOC.infoT("extractFragmentFromUri", "The uri doesn't contain a fragment.");
			setFragment(null);
		} else {
			LOC.infoT("extractFragmentFromUri", "Uri fragment found.");
			setFragment(uri.substring(start + 1));
		}
		if (LOC.bePath()) {
			LOC.exiting("extractFragmentFromUri", new Object[] { Integer.valueOf(-1) });
		}
		return -1;
	}

	/**
	 * Checks each character in turn and returns word unchanged. A null word passes without checks,
	 * and the first bad character throws.
	 */
	public static String checkValidCharacters(String word) throws InvalidConfigUriFormat {
		String METHOD = "checkValidCharacters";
		LOC.entering("checkValidCharacters", new Object[] { word });

		if (word != null) {
			LOC.infoT("checkValidCharacters", "The specified word to check is not null.");

			int length = word.length();
			char[] wordData = word.toCharArray();
			for (int i = 0; i < length; i++) {
				checkValidCharacter(wordData[i], word);
			}
			LOC.infoT("checkValidCharacters", "The name is valid");
		}

		LOC.exiting("checkValidCharacters", new Object[] { word });
		return word;
	}

	/**
	 * Returns c when it is allowed, so callers can check and use it in one expression. '#', '/',
	 * '=', '?' and '\' throw InvalidConfigUriFormat naming the character and the word.
	 */
	public static final char checkValidCharacter(char c, String word) throws InvalidConfigUriFormat {
		String METHOD = "checkValidCharacter";
		if (LOC.bePath()) {
			LOC.entering("checkValidCharacter", new Object[] { Character.valueOf(c), word });
		}
		switch (c) {
		case '#':
		case '/':
		case '=':
		case '?':
		case '\\':
			LOC.debugT("checkValidCharacter", "Invalid config uri character.");

			InvalidConfigUriFormat icuf = new InvalidConfigUriFormat(ConfigUri.class.getName() + ".error007", "Invalid config uri character [" + c + "] in the config uri word [" + word + "]", new Object[] { Character.valueOf(c).toString(), word });

			LOC.throwing(icuf);
			throw icuf;
		}
		LOC.infoT("checkValidCharacter", "OK, Valid char.");
		if (LOC.bePath()) {
			LOC.exiting("checkValidCharacter", new Object[] { Character.valueOf(c) });
		}
		return c;
	}

	/**
	 * Turns a path into its stored form: each '\' becomes '/', other characters are checked, and
	 * one trailing separator is dropped when the path is longer than one character. A path that
	 * needs no change is returned as the same object. For example, "a\b/" becomes "a/b", "a//"
	 * becomes "a/", and "/" stays "/".
	 */
	private static final String convertPath(String path) throws InvalidConfigUriFormat {
		int length = path.length();
		char[] pathData = path.toCharArray();
		char lastChar = ' ';
		boolean needsConversion = false;

		if ((length > 1) && ((pathData[(length - 1)] == '/') || (pathData[(length - 1)] == '\\'))) {
			needsConversion = true;
		} else {
			for (int i = 0; i < length; i++) {
				lastChar = pathData[i];
				// The right-hand test can only throw, because checkValidCharacter returns its
				// argument for allowed characters. This scan therefore just validates characters
				// and detects backslashes. It is skipped when a trailing separator already forces
				// conversion, because the rebuild loop below checks every character.
				if ((lastChar == '\\') || ((lastChar != '/') && (lastChar != checkValidCharacter(lastChar, path)))) {
					needsConversion = true;
					break;
				}
			}
		}

		if (!needsConversion) {
			return path;
		}

		StringBuffer buffer = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			lastChar = pathData[i];
			if ((lastChar == '/') || (lastChar == '\\')) {
				buffer.append('/');
			} else {
				buffer.append(checkValidCharacter(lastChar, path));
			}
		}

		// drop a trailing separator
		if (((lastChar == '/') || (lastChar == '\\')) && (length > 1)) {
			// After the loop, lastChar holds the path's final character. The buffer holds exactly
			// length characters, so this removes one.
			buffer.setLength(length - 1);
		}
		return new String(buffer);
	}
}

package com.torberel.portal.prt.config.deploy;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  This is a wrapper for an <code>InputStream</code> object
 *  that checks if the stream contains an XML document type.
 *  If the input stream contains an doctype declaration then is the default
 *  doc type replace by the given SYSTEM identifier and a ROOT element.
 *  The read operations are performed only on the input stream delegate.
 */

public final class DTDReplacer extends FilterInputStream {
	// Location
	private static Location LOC = Location.getLocation(DTDReplacer.class);
	/**
	 *  The String for the system identifier
	 */
	private String systemIdentifier;
	/**
	 *  The String for the root element of the DTD
	 */
	private String rootElement;
	/**
	 *  A flag that indicates the start of the document declaration.
	 */
	private boolean docStarted = false;
	/**
	 * Circular queue of bytes held back or injected. While it is non-empty, read() serves from it
	 * before the wrapped stream.
	 */
	private int[] queue;
	private int removeIndex = 0;
	private int addIndex = 0;
	private int count;

	/**
	 *  Constructor for the DTDReplacer.
	 */
	public DTDReplacer(InputStream in, String systemIdentifier, String rootElement) {
		super(in);
		queue = new int[128];
		count = 0;
		this.systemIdentifier = systemIdentifier;
		this.rootElement = rootElement;
	}

	/**
	 *  reads a byte from the wrapped input stream. Until the document has started
	 *  it is verified if the wrapped stream beginns with an document type definition
	 *  declaration (<!DOCTYPE) or an xml declaration (<?xml). An existing doctype
	 *  declaration is skipped and replaced by the own one, otherwise the own one is
	 *  inserted before the first element.
	 *
	 * @return  the next byte, or -1 at the end of the stream
	 * @exception  IOException  if reading the wrapped stream fails
	 */
	public int read() throws IOException {
		int ret;
		// Only the start of the document is inspected. After a DOCTYPE is placed, bytes pass
		// through unchanged.
		if (size() == 0 && !docStarted) {
			ret = in.read();
			// A first byte other than '<' is returned as is, and the next read inspects again.
			if (ret == '<') {
				int d = in.read();
				switch (d) {
					// "<!D" is taken as a DOCTYPE. It is skipped up to the '>' outside any [...]
					// subset. The '<' returned now plus the queued text give "<!DOCTYPE root
					// SYSTEM 'id'>\n". A stream that ends before that '>' ends the skip, and the
					// parser sees the document cut short.
					case '!': {
							int e = in.read();
							if (e == 'D') {
								boolean skiped = false;
								boolean internalSubset = false;
								while (!skiped && e != -1) {
									e = in.read();
									if (e == '[') {
										internalSubset = true;
									}
									if (e == '>' && !internalSubset) {
										addDocType();
										skiped = true;
									}
									if (e == ']') {
										internalSubset = false;
									}
								}
								docStarted = true;
							} else {
								// Another "<!" construct, such as a comment, is handed on
								// unchanged. Inspection resumes once the queue drains.
								add(d);
								add(e);
							}
							break;
						}
					// The rest of an xml declaration passes through, and the next '<' is inspected
					// again.
					case '?': {
							add(d);
							break;
						}
					// The first element: "<x" becomes "<!DOCTYPE root SYSTEM 'id'>\n<x", since '<'
					// is returned now and the queue holds the rest.
					default: {
							addDocType();
							add(ret);
							add(d);
							docStarted = true;
						}
				}
			}
		} else {
			if (size() > 0) {
				ret = remove();
			} else {
				ret = in.read();
			}
		}
		return ret;
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this input stream into
	 * an array of bytes.
	 *
	 * @param      b     the buffer into which the data is read.
	 * @param      off   the start offset of the data.
	 * @param      len   the maximum number of bytes to read.
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code> if there is no more data because the end of
	 *             the stream has been reached.
	 * @exception  IOException If the first byte cannot be read for any reason
	 * other than end of file, or if the input stream has been closed,
	 * or if some other I/O error occurs.
	 * @exception  NullPointerException If <code>b</code> is <code>null</code>.
	 * @exception  IndexOutOfBoundsException If <code>off</code> is negative,
	 * <code>len</code> is negative, or <code>len</code> is greater than
	 * <code>b.length - off</code>
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else {
			if ((off < 0) || (len < 0) || (len > b.length - off)) {
				throw new IndexOutOfBoundsException();
			} else {
				if (len == 0) {
					return 0;
				}
			}
		}

		// Every byte goes through read(), so bulk reads also see the injected declaration rather
		// than reading the wrapped stream directly.
		int c = read();
		if (c == -1) {
			return -1;
		}
		b[off] = (byte) c;

		int i = 1;
		try {
			for (; i < len; i++) {
				c = read();
				if (c == -1) {
					break;
				}
				b[off + i] = (byte) c;
			}
		} catch (IOException ee) {
			LOC.traceThrowableT(Severity.ERROR, "DTDReplacer.read(byte[], int, int)", ee);
		}
		return i;
	}

	/**
	 *  Puts a document type doctype declaration into the internal queue.<br>
	 *  The doctype declaration has the following format<br>
	 *  &lt;!DOCTYPE '&lt;root element name&gt;' SYSTEM '&lt;DTD URL&gt;'&gt;
	 */
	private void addDocType() {
		final String METHOD = "addDocType";
		LOC.entering(METHOD);
		writeInQueue("!DOCTYPE ");
		writeInQueue(rootElement);
		writeInQueue(" SYSTEM '");
		writeInQueue(systemIdentifier);
		writeInQueue("'>\n");
		docStarted = true;
		LOC.exiting(METHOD);
	}

	/**
	 *  Writes a String in the internal queue, where each character is put as int
	 *
	 * @param  s  String to write
	 */
	private final void writeInQueue(String s) {
		for (int i = 0; i < s.length(); i++) {
			add(s.charAt(i));
		}
	}

	/**
	 *  Adds the given item to the bottom of the internal queue
	 *
	 * @param  item  item to add
	 */
	private final void add(int item) {
		// Grows before the last free slot is used, e.g. the 128th item triggers growth to 256.
		if (++count == queue.length) {
			resize();
		}
		queue[addIndex++] = item;
		if (addIndex == queue.length) {
			addIndex = 0;
		}
	}

	/**
	 *  removes the first element from the queue.
	 *
	 * @return              the removed element
	 */
	private final int remove() {
		// Callers check size() > 0 first.
		int res = queue[removeIndex++];
		if (removeIndex == queue.length) {
			removeIndex = 0;
		}
		count--;
		return res;
	}

	/**
	 *  the size of the queue
	 *
	 * @return    the size of the queue
	 */
	private final int size() {
		return count;
	}

	/**
	 *  doubles the size of the queue
	 */
	private final void resize() {
		int[] tmp = new int[queue.length * 2];
		// The items are copied in queue order from removeIndex, so a queue that wraps past the end
		// stays whole; the one free slot of the old queue comes last.
		System.arraycopy(queue, removeIndex, tmp, 0, queue.length - removeIndex);
		System.arraycopy(queue, 0, tmp, queue.length - removeIndex, removeIndex);
		addIndex = queue.length - 1;
		removeIndex = 0;
		queue = tmp;
	}
}

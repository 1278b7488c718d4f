package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Pull parser for the server's XML. next() returns 1 at the end of the document, 2 for a start
 * tag, 3 for an end tag and 4 for text. A start tag is always followed by a text event, whose
 * text is null when the tag holds none, so a page that calls next() and getText() on a start tag
 * never swallows the first child tag; elsewhere only non-empty text gives an event. A
 * self-closing tag gives a start, a text and an end event. Entities are decoded in text and
 * attribute values (unknown ones stay as they are); the declaration, comments and DOCTYPE are
 * skipped, CDATA is kept as it is. IO errors, and a next() after the end, throw a RuntimeException.
 */
public final class XmlReader {
	private static final Hashtable ENTITIES = new Hashtable();
	private Reader reader;
	/**
	 * One character pushed back by readText; -2 means there is none.
	 */
	private int peek;
	/**
	 * Set when readText stopped at '<', with the tag's first character in peek.
	 */
	private boolean inTag;
	/**
	 * True just after a start tag, which is owed a text event.
	 */
	private boolean afterStart;
	private boolean ended;
	/**
	 * Name of a self-closing tag whose end event is still owed.
	 */
	private String pendingEnd;
	private String name;
	private String text;
	private Hashtable attributes = new Hashtable();

	static {
		ENTITIES.put("lt", "<");
		ENTITIES.put("gt", ">");
		ENTITIES.put("amp", "&");
		ENTITIES.put("quot", "\"");
		ENTITIES.put("apos", "'");
		ENTITIES.put("copy", "\u00a9");
		ENTITIES.put("reg", "\u00ae");
	}

	public void setInput(Reader reader) {
		this.reader = reader;
		// -2 drops any character pushed back from the previous input.
		peek = -2;
		inTag = afterStart = ended = false;
		pendingEnd = name = text = null;
	}

	public int next() {
		if (ended) {
			throw new RuntimeException("end of document");
		}
		try {
			return advance();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getAttribute(String namespace, String name) {
		// The namespace is ignored. The attributes are those of the last start tag and still hold
		// after its end tag.
		return (String) attributes.get(name);
	}

	private int advance() throws IOException {
		name = text = null;
		if (pendingEnd != null) {
			// For a self-closing tag the text event comes first, with null text, and the end event
			// comes on the next call.
			if (afterStart) {
				afterStart = false;
				return 4;
			}
			name = pendingEnd;
			pendingEnd = null;
			return 3;
		}
		if (!inTag) {
			String s = readText();
			// Whitespace is not trimmed, so indentation between tags also gives text events.
			if (s.length() > 0 || afterStart) {
				afterStart = false;
				text = s.length() > 0 ? s : null;
				return 4;
			}
			// readText hit the end of the input without finding another tag.
			if (!inTag) {
				ended = true;
				return 1;
			}
		}
		inTag = false;
		int c = read();
		boolean end = c == '/';
		if (end) {
			c = read();
		}
		StringBuffer sb = new StringBuffer();
		// The name ends at whitespace, '/' or '>'. For example, <a/> gives "a".
		while (c > ' ' && c != '/' && c != '>') {
			sb.append((char) c);
			c = read();
		}
		name = sb.toString();
		if (!end) {
			// End tags keep the attributes of the start tag before them.
			attributes = new Hashtable();
		}
		while (c != '>' && c >= 0) {
			if (c == '/') {
				// A '/' anywhere before '>' marks the tag as self-closing.
				pendingEnd = name;
			} else if (c > ' ') {
				StringBuffer key = new StringBuffer();
				while (c != '=' && c > ' ') {
					key.append((char) c);
					c = read();
				}
				// Skips '=' and spaces up to the opening quote, which may be ' or ".
				while (c != '"' && c != '\'' && c >= 0) {
					c = read();
				}
				int quote = c;
				StringBuffer value = new StringBuffer();
				// The value ends at the matching quote, or at the end of input.
				while ((c = read()) != quote && c >= 0) {
					value.append((char) c);
				}
				attributes.put(key.toString(), decode(value.toString()));
			}
			c = read();
		}
		if (end) {
			return 3;
		}
		afterStart = true;
		return 2;
	}

	/**
	 * Reads text up to the next tag (leaving inTag set) or to the end of the input.
	 */
	private String readText() throws IOException {
		StringBuffer out = new StringBuffer();
		StringBuffer raw = new StringBuffer();
		int c;
		while ((c = read()) >= 0) {
			if (c != '<') {
				raw.append((char) c);
				continue;
			}
			c = read();
			if (c == '?') {
				readUntil("?>");
			} else if (c != '!') {
				peek = c;
				inTag = true;
				break;
			} else if ((c = read()) == '-') {
				readUntil("-->");
			} else if (c != '[') {
				readUntil(">");
			} else {
				readUntil("[");
				// Text before the CDATA is decoded. The CDATA body is appended undecoded.
				out.append(decode(raw.toString())).append(readUntil("]]>"));
				raw.setLength(0);
			}
		}
		return out.append(decode(raw.toString())).toString();
	}

	/**
	 * Reads past the next occurrence of end and returns what came before it.
	 */
	private String readUntil(String end) throws IOException {
		StringBuffer sb = new StringBuffer();
		int n = end.length();
		int c;
		while ((c = read()) >= 0) {
			sb.append((char) c);
			int start = sb.length() - n;
			int k = 0;
			// After each read, compares the last n characters read with end.
			while (start >= 0 && k < n && sb.charAt(start + k) == end.charAt(k)) {
				k++;
			}
			if (k == n) {
				// The terminator is dropped. At end of input everything read is returned.
				sb.setLength(start);
				break;
			}
		}
		return sb.toString();
	}

	private int read() throws IOException {
		int c = peek;
		if (c == -2) {
			return reader.read();
		}
		peek = -2;
		return c;
	}

	private static String decode(String s) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int amp;
		while ((amp = s.indexOf('&', i)) >= 0) {
			sb.append(s.substring(i, amp));
			int semi = s.indexOf(';', amp);
			// Only a ';' within 9 characters closes an entity. For example, "&amp;" gives "amp",
			// while "& x" stays literal.
			String entity = semi > amp && semi - amp < 10 ? s.substring(amp + 1, semi) : "";
			String value = null;
			if (entity.length() > 1 && entity.charAt(0) == '#') {
				try {
					// "&#65;" and "&#x41;" both give 'A'. An upper-case X fails to parse, so the
					// entity stays as written. The char cast keeps only the low 16 bits.
					value = String.valueOf((char) (entity.charAt(1) == 'x'
							? Integer.parseInt(entity.substring(2), 16)
							: Integer.parseInt(entity.substring(1))));
				} catch (NumberFormatException e) {
				}
			} else {
				value = (String) ENTITIES.get(entity);
			}
			if (value != null) {
				sb.append(value);
				i = semi + 1;
			} else {
				// An unknown or malformed entity keeps its '&', and the scan resumes at the next
				// character.
				sb.append('&');
				i = amp + 1;
			}
		}
		return sb.append(s.substring(i)).toString();
	}
}

/*
 * Parses JSON text with a shift-reduce loop over a token stack. parseInternal creates one parser
 * per call and alternates shift, which reads one token at the ParsePosition and pushes it, with
 * reduce, which folds closing brackets and commas into the HashMap or ArrayList carried by the
 * opening token. While inside objects, a dotted key path is kept: shift pushes a key when it meets
 * ':', and reduce pops it after storing that member. transformValue uses this path to turn string
 * values at listed paths into AwsSecret objects decoded from Base64. At the end of input, getValue
 * requires exactly one value token.
 */
package org.evdevia.http.aws;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AwsJsonParser {
	private static final Logger log = Logger.getLogger(AwsJsonParser.class.getName());

	// kinds: N number, B boolean, n null, S string, O object, A array, otherwise the punctuation character itself
	private static final class Token {
		public final char what;
		public final Object value;

		public Token(char what, Object value) {
			this.what = what;
			this.value = value;
		}

		public Token(char what) {
			this.what = what;
			this.value = null;
		}

		/**
		 * Open brackets are not values, so an unclosed container can never be stored as a member
		 * or element.
		 */
		public boolean isValue() {
			return what == 'N' || what == 'B' || what == 'n' || what == 'S' || what == 'O' || what == 'A';
		}

		/**
		 * Only these tokens trigger a reduction; values and ':' stay on the stack until a closing
		 * bracket or comma follows.
		 */
		public boolean mustReduce() {
			return what == '}' || what == ']' || what == ',';
		}
	}

	/**
	 * setSize is used to pop several tokens at once.
	 */
	private final Vector<Token> stack = new Vector<>(64);
	/**
	 * Holds the dotted key path of the member being parsed, e.g. "a.b" inside {"a":{"b":...}};
	 * currentPath caches its String for the set lookup.
	 */
	private final StringBuilder currentPathBuilder = new StringBuilder(512);
	private String currentPath = "";
	/**
	 * Null means no value is ever turned into a secret.
	 */
	private final Set<? extends CharSequence> secretPaths;

	protected AwsJsonParser(Set<String> secretPaths) {
		this.secretPaths = secretPaths;
	}

	protected void pushPath(String key) {
		if (currentPathBuilder.length() > 0)
			currentPathBuilder.append('.');
		currentPathBuilder.append(key);
		currentPath = currentPathBuilder.toString();
	}

	/**
	 * Removes the key and its preceding dot by length, so it must be the last segment pushed:
	 * "a.bc" minus "bc" gives pos 2 and length 1, leaving "a"; "a" minus "a" gives 0.
	 */
	protected void popPath(String key) {
		int pos = currentPathBuilder.length() - key.length();
		currentPathBuilder.setLength(pos > 0 ? pos - 1 : 0);
		currentPath = currentPathBuilder.toString();
	}

	/**
	 * Called when a member or element is stored, while the path still includes that member's key;
	 * non-string tokens pass their payload through, and 'n' yields null.
	 */
	protected Object transformValue(Token token) {
		if (log.isLoggable(Level.FINE))
			log.fine("transformValue: what=" + token.what + ",path=" + currentPath + ",secretPaths=" + secretPaths);
		if (secretPaths != null && token.what == 'S' && secretPaths.contains(currentPath)) {
			log.info("Transforming secret with path [" + currentPath + "]");
			return AwsSecret.ofJsonString((String) token.value);
		} else
			return token.value;
	}

	/**
	 * Returns the consumed character as an int, or -1 when nothing was consumed; callers cast the
	 * result to char, so -1 is compared as (char) -1.
	 */
	protected static int skipOneOf(String s, ParsePosition position, String extra, boolean force) throws ParseException {
		if (position.getIndex() >= s.length()) {
			if (force)
				throw new ParseException("Invalid end of string, one of [" + extra + "0-9] expected.", position.getIndex());
			else
				return -1;
		}
		char c = s.charAt(position.getIndex());
		boolean valid = (c >= '0' && c <= '9') || (extra.indexOf(c) >= 0);
		if (force && !valid)
			throw new ParseException("Invalid character [" + c + "] , one of [" + extra + "0-9] expected.", position.getIndex());
		else if (valid) {
			position.setIndex(position.getIndex() + 1);
			return c;
		}
		return -1;
	}

	/**
	 * Returns false only when the input, after whitespace, is exhausted; every other call pushes
	 * exactly one token or throws.
	 */
	protected boolean shift(String s, ParsePosition position) throws ParseException {
		int idx;
		if (position.getIndex() >= s.length())
			return false;
		char c = s.charAt(position.getIndex());
		while (Character.isWhitespace(c)) {
			position.setIndex(position.getIndex() + 1);
			if (position.getIndex() >= s.length())
				return false;
			c = s.charAt(position.getIndex());
		}
		switch (c) {
		case ',':
		case '}':
		case ']':
			position.setIndex(position.getIndex() + 1);
			stack.add(new Token(c));
			return true;
		case '{':
			stack.add(new Token(c, new HashMap<String, Object>()));
			position.setIndex(position.getIndex() + 1);
			return true;
		case '[':
			position.setIndex(position.getIndex() + 1);
			stack.add(new Token(c, new ArrayList<Object>()));
			return true;
		case '"':
			StringBuilder sb = new StringBuilder();
			idx = position.getIndex() + 1;
			// The position advances only on the closing quote, so an unterminated string is
			// reported at its opening quote.
			while (idx < s.length()) {
				c = s.charAt(idx++);
				if (c == '"') {
					stack.add(new Token('S', sb.toString()));
					position.setIndex(idx);
					return true;
				}
				if (c == '\\') {
					if (idx >= s.length())
						break;
					c = s.charAt(idx++);
					if (c == '"' || c == '\\' || c == '/')
						sb.append(c);
					else if (c == 'n')
						sb.append('\n');
					else if (c == 'r')
						sb.append('\r');
					else if (c == 'f')
						sb.append('\f');
					else if (c == 'b')
						sb.append('\b');
					else if (c == 't')
						sb.append('\t');
					else if (c == 'u') {
						if (idx + 4 > s.length() || !s.substring(idx, idx + 4).matches("[0-9a-fA-F]{4}"))
							throw new ParseException("Invalid JSON unicode escape", idx);
						int u = Integer.parseInt(s.substring(idx, idx + 4), 16);
						sb.append((char) u);
						idx += 4;
					}
					else
						throw new ParseException("Invalid JSON escape [\\" + c + "]", idx);
				}
				else if (c < 32)
					throw new ParseException("Unescaped CTRL character [" + (int) c + "] in JSON string", (idx - 1));
				else
					sb.append(c);
			}
			// Also reached when the input ends right after a backslash.
			throw new ParseException("Unterminated string constant", position.getIndex());
		case ':':
			// The key's string token stays on the stack with the ':' so reduce can match the {,
			// key, :, value pattern.
			if (stack.size() >= 1) {
				Token top = stack.get(stack.size() - 1);
				if (top.what == 'S')
					pushPath((String) top.value);
			}
			position.setIndex(position.getIndex() + 1);
			stack.add(new Token(c));
			return true;
		default:
			// Bare words are runs of letters and must be exactly null, true or false.
			if (Character.isAlphabetic(c)) {
				idx = position.getIndex() + 1;
				while (idx < s.length()) {
					c = s.charAt(idx);
					if (Character.isAlphabetic(c))
						++idx;
					else
						break;
				}
				String identifier = s.substring(position.getIndex(), idx);
				if ("null".equals(identifier))
					stack.add(new Token('n'));
				else if ("true".equals(identifier))
					stack.add(new Token('B', Boolean.TRUE));
				else if ("false".equals(identifier))
					stack.add(new Token('B', Boolean.FALSE));
				else
					throw new ParseException("Invalid identifier [" + identifier + "] (null/true/false is supported.)", position.getIndex());
				position.setIndex(idx);
				return true;
			}
			// Worked example "-12.5e3": '-' is taken, '1' and '2' in state 1, '.' moves to state
			// 2, '5', 'e' moves to state 3, '3' is a forced digit, the next non-digit ends it in
			// state 4, and isFloat gives Double -12500.0; "42" gives Long 42.
			int start = position.getIndex();
			// number states: 1=integer part, 2=fraction, 3=exponent, 4=done
			c = (char) skipOneOf(s, position, "+-.", true);
			// After a sign, a digit or a dot must follow.
			if (c == '+' || c == '-')
				c = (char) skipOneOf(s, position, ".", true);
			int state = c == '.' ? 2 : 1; // number or leading dot
			boolean isFloat = (state == 2);
			if (state == 2) { // a leading dot needs a digit
				c = (char) skipOneOf(s, position, "", true);
			}
			else {
				while (state == 1) {  // number
					c = (char) skipOneOf(s, position, ".eE", false);
					if (c == '.') {
						state = 2;
						isFloat = true;
					} else if (c == 'e' || c == 'E') {
						state = 3;
						isFloat = true;
					} else if (c == (char) -1)
						state = 4;
				}
			}
			while (state == 2) { // fraction digits
				c = (char) skipOneOf(s, position, "eE", false);
				if (c == 'e' || c == 'E')
					state = 3;
				else if (c == (char) -1)
					state = 4;
			}
			if (state == 3) {
				// The exponent sign is optional but at least one digit must follow it.
				c = (char) skipOneOf(s, position, "+-", true);
				if (c == '+' || c == '-')
					c = (char) skipOneOf(s, position, "", true);
				while (state == 3) { // exp
					c = (char) skipOneOf(s, position, "", false);
					if (c == (char) -1)
						state = 4;
				}
			}
			// An integer outside the long range makes Long.valueOf throw NumberFormatException
			// rather than ParseException.
			String sub = s.substring(start, position.getIndex());
			if (isFloat)
				stack.add(new Token('N', Double.valueOf(sub)));
			else
				stack.add(new Token('N', Long.valueOf(sub)));
			return true;
		}
	}

	/**
	 * Applies at most one rule per call; parseInternal calls it until it returns false, meaning
	 * more input is needed.
	 */
	protected boolean reduce(ParsePosition position) throws ParseException {

		if (stack.size() < 2)
			return false;
		Token t1 = stack.get(stack.size() - 1);
		if (!t1.mustReduce())
			return false;
		Token t0 = stack.get(stack.size() - 2);

		if (t0.what == '{' && t1.what == '}') {
			stack.setSize(stack.size() - 2);
			stack.add(new Token('O', t0.value));
			return true;
		}
		if (t0.what == '[' && t1.what == ']') {
			stack.setSize(stack.size() - 2);
			stack.add(new Token('A', t0.value));
			return true;
		}

		if (stack.size() < 3)
			throw new ParseException("Cannot reduce tokens [" + t0.what + ";" + t1.what + "]", position.getIndex());

		Token t2 = stack.get(stack.size() - 3);
		// Last element: "[ value ]" collapses into one finished 'A' token.
		if (t2.what == '[' && t0.isValue() && t1.what == ']') {
			@SuppressWarnings("unchecked")
			List<Object> arr = (List<Object>) t2.value;
			arr.add(transformValue(t0));
			stack.setSize(stack.size() - 3);
			stack.add(new Token('A', arr));
			return true;
		}
		// Element followed by a comma: the value and comma are dropped and '[' stays for the next
		// element.
		if (t2.what == '[' && t0.isValue() && t1.what == ',') {
			@SuppressWarnings("unchecked")
			List<Object> arr = (List<Object>) t2.value;
			arr.add(transformValue(t0));
			stack.setSize(stack.size() - 2);
			return true;
		}

		if (stack.size() < 5)
			throw new ParseException("Cannot reduce tokens [" + t2.what + ";" + t0.what + ";" + t1.what + "]", position.getIndex());

		Token t3 = stack.get(stack.size() - 4);
		Token t4 = stack.get(stack.size() - 5);
		// Last member: the five tokens become one 'O' token, and the key is popped only after
		// transformValue has seen the full path.
		if (t4.what == '{' && t3.what == 'S' && t2.what == ':' && t0.isValue() && t1.what == '}') {
			@SuppressWarnings("unchecked")
			Map<String, Object> obj = (Map<String, Object>) t4.value;
			String key = (String) t3.value;
			obj.put(key, transformValue(t0));
			stack.setSize(stack.size() - 5);
			stack.add(new Token('O', obj));
			popPath(key);
			return true;
		}
		// Member followed by a comma: key, colon, value and comma are dropped, leaving '{' for the
		// next member.
		if (t4.what == '{' && t3.what == 'S' && t2.what == ':' && t0.isValue() && t1.what == ',') {
			@SuppressWarnings("unchecked")
			Map<String, Object> obj = (Map<String, Object>) t4.value;
			String key = (String) t3.value;
			obj.put(key, transformValue(t0));
			stack.setSize(stack.size() - 4);
			popPath(key);
			return true;
		}

		throw new ParseException("Cannot reduce tokens [" + t4.what + ";" + t3.what + ";" + t2.what + ";" + t0.what + ";" + t1.what + "]", position.getIndex());
	}

	protected Token getValue(ParsePosition position) throws ParseException {
		if (stack.size() == 0)
			throw new ParseException("Emtpy JSON string", position.getIndex());
		if (stack.size() > 1)
			throw new ParseException("Irreducable JSON string", position.getIndex());
		Token t = stack.get(0);
		if (!t.isValue())
			throw new ParseException("JSON string with no value token", position.getIndex());
		return t;
	}

	protected void logState(String tag, ParsePosition position) {
		if (log.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder();
			for (Token t : stack) {
				if (sb.length() > 0)
					sb.append(';');
				sb.append(t.what);
			}
			log.fine(tag + ":p=" + position.getIndex() + ",state=" + sb.toString());
		}
	}

	/**
	 * A fresh instance per call, since the stack and path are per-parse state.
	 */
	protected static Token parseInternal(String s, Set<String> secretPaths) throws ParseException {
		AwsJsonParser json = new AwsJsonParser(secretPaths);
		ParsePosition position = new ParsePosition(0);
		while (json.shift(s, position)) {
			json.logState("shift", position);
			while (json.reduce(position))
				json.logState("reduce", position);
		}
		return json.getValue(position);
	}

	/**
	 * Returns a Map, List, String, Long, Double, Boolean or null, with no secret conversion.
	 */
	public static Object parse(String s) throws ParseException {
		return parseInternal(s, null).value;
	}

	/**
	 * Only members whose full dotted path is in secretPaths become AwsSecret.
	 */
	public static Map<String, ?> parseObject(String s, Set<String> secretPaths) throws ParseException {
		Token t = parseInternal(s, secretPaths);
		if (t.what != 'O')
			throw new ParseException("JSON object string is of type [" + t.what + "] instead of [O]", 0);
		@SuppressWarnings("unchecked")
		Map<String, ?> ret = (Map<String, ?>) t.value;
		return ret;
	}

	public static Map<String, ?> parseObject(String s) throws ParseException {
		return parseObject(s, null);
	}

	public static List<?> parseArray(String s) throws ParseException {
		Token t = parseInternal(s, null);
		if (t.what != 'A')
			throw new ParseException("JSON object string is of type [" + t.what + "] instead of [A]", 0);
		@SuppressWarnings("unchecked")
		List<?> ret = (List<?>) t.value;
		return ret;
	}
}

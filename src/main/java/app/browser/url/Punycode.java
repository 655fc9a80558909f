/*
 * Converts URL hosts between Unicode and Punycode ("xn--" ASCII) form, one dot-separated label at
 * a time. encodeUrl and decodeUrl find the host span, cut it into labels and pass each one to
 * encodeLabel or decodeLabel, copying the text around them unchanged. The label codecs share the
 * standard Punycode parameters through adapt, which re-tunes the bias after each inserted
 * character, and through digitValue and digitChar, which map base-36 digits. Both codecs return
 * null when a digit falls outside base 36 or, for decoding, when the input ends too soon.
 */
package app.browser.url;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class Punycode {

	public static final Punycode INSTANCE = new Punycode();

	/**
	 * Encode the non-ASCII labels of a URL's host with Punycode.
	 */
	public String encodeUrl(String url) {
		if (url == null || url.isEmpty()) {
			return url;
		}
		// The host starts after "://", or at index 0 when there is no scheme; it ends at the first
		// '/', else at the first ':', else at the end of the string.
		int authorityStart = url.indexOf("://");
		if (authorityStart < 0) {
			authorityStart = 0;
		} else {
			authorityStart += 3;
		}
		int authorityEnd = url.indexOf('/', authorityStart);
		if (authorityEnd < 0) {
			authorityEnd = url.indexOf(':', authorityStart);
		}
		if (authorityEnd < 0) {
			authorityEnd = url.length();
		}

		var result = new StringBuilder();
		if (authorityStart > 0) {
			result.append(url.substring(0, authorityStart));
		}

		int labelStart = authorityStart;
		int labelEnd;
		while (true) {
			labelEnd = Math.min(url.indexOf('.', labelStart), authorityEnd);
			if (labelEnd < 0 || labelEnd == authorityEnd) {
				labelEnd = Math.min(url.indexOf(':', labelStart), authorityEnd);
			}
			if (labelEnd < 0) {
				labelEnd = authorityEnd;
			}
			String label = url.substring(labelStart, labelEnd);
			String encodedLabel = encodeLabel(label);
			result.append(encodedLabel);
			labelStart = url.indexOf('.', labelStart);
			if (labelStart < 0 || labelStart >= authorityEnd) {
				break;
			}
			result.append(url.substring(labelStart, labelStart + 1));
			labelStart++;
		}
		result.append(url.substring(labelEnd));
		return result.toString();
	}

	/**
	 * Decode Punycode in URLs to Unicode
	 */
	public String decodeUrl(String url) {
		if (url == null || url.isEmpty()) {
			return url;
		}
		int labelStart = url.indexOf("xn--");
		if (labelStart < 0) {
			return url;
		}
		int authorityEnd = url.indexOf('/', labelStart);
		if (authorityEnd < 0) {
			authorityEnd = url.length();
		}

		var result = new StringBuilder();
		if (labelStart > 0) {
			result.append(url.substring(0, labelStart));
		}
		int labelEnd;
		while (true) {
			labelEnd = Math.min(url.indexOf('.', labelStart + "xn--".length()), authorityEnd);
			if (labelEnd < 0 || labelEnd == authorityEnd) {
				labelEnd = Math.min(url.indexOf(':', labelStart + "xn--".length()), authorityEnd);
			}
			if (labelEnd < 0) {
				labelEnd = authorityEnd;
			}
			String label = url.substring(labelStart, labelEnd);
			String decodedLabel = decodeLabel(label);
			result.append(decodedLabel);
			labelStart = url.indexOf("xn--", labelStart + "xn--".length());
			if (labelStart < 0 || labelStart >= authorityEnd) {
				break;
			}
			result.append(url.substring(labelEnd, labelStart));
		}
		result.append(url.substring(labelEnd));
		return result.toString();
	}

	/**
	 * Encode a domain label using Punycode
	 */
	public String encodeLabel(String label) {
		if (label == null || label.isEmpty()) {
			return label;
		}

		final int initial_n = 0x80;
		final int initial_bias = 72;
		final char delimiter = '-';

		// Zero-width spaces are dropped before the ASCII check, so a label that differs from plain
		// ASCII only by them comes back as plain ASCII.
		label = label.replace("\u200B", "");

		var result = new StringBuilder();
		for (char c : label.toCharArray()) {
			if (c < 0x80) {
				result.append(c);
			}
		}
		String basicCodePoints = result.toString();
		int h = basicCodePoints.length();
		// A label with no char of 0x80 or above is returned unchanged, without the "xn--" prefix.
		if (h == label.length()) {
			return label;
		}

		result = new StringBuilder();
		result.append(basicCodePoints);
		if (h > 0) {
			result.append(delimiter);
		}

		// The label is handled as UTF-16 chars, not code points.
		var input = new ArrayList<Integer>(label.length());
		for (int i = 0; i < label.length(); i++) {
			input.add((int) label.charAt(i));
		}

		int delta = 0;
		int n = initial_n;
		int bias = initial_bias;
		while (h < input.size()) {
			// Code points of the input that are not below n
			var candidates = new ArrayList<Integer>();
			for (int cp : input) {
				if (cp >= n) {
					candidates.add(cp);
				}
			}
			Integer m = (Integer) CollectionsKt.minOrNull(candidates);
			if (m == null) {
				return null;
			}
			// Each round picks the smallest char m at or above n, and adds (m - n) × (h + 1) to
			// delta, skipping over the insertion states it passes. Each match of m is then written
			// as a variable-length base-36 number.
			delta += (m - n) * (h + 1);
			n = m;
			for (int cp : input) {
				if (cp < n) {
					delta++;
				} else if (cp == n) {
					int q = delta;
					for (int k = 36; ; k += 36) {
						int t;
						// The threshold t is k - bias clamped to 1..26. With the starting bias of
						// 72, k = 36 gives t = 1.
						if (k <= bias) {
							t = 1;
						} else if (k >= bias + 26) {
							t = 26;
						} else {
							t = k - bias;
						}
						if (q < t) {
							break;
						}
						int qMinusT = q - t;
						int baseMinusT = 36 - t;
						Character digit = digitChar(t + (qMinusT % baseMinusT));
						if (digit == null) {
							return null;
						}
						result.append(digit.charValue());
						q = qMinusT / baseMinusT;
					}
					Character digit = digitChar(q);
					if (digit == null) {
						return null;
					}
					result.append(digit.charValue());
					h++;
					bias = adapt(delta, h, h - 1 == basicCodePoints.length());
					delta = 0;
				}
			}
			delta++;
			n++;
		}

		return "xn--" + result;
	}

	/**
	 * Decode a Punycode domain label
	 */
	public String decodeLabel(String label) {
		if (label == null || label.isEmpty() || !label.startsWith("xn--")) {
			return label;
		}

		final int initial_n = 0x80;
		final int initial_bias = 72;
		final char delimiter = '-';

		// Input without the "xn--" prefix is returned as it is, so only labels that carry it are
		// decoded.
		label = label.substring("xn--".length());

		int i = 0;
		int n = initial_n;
		int bias = initial_bias;

		var output = new ArrayList<Character>();
		// Everything before the last '-' is the literal ASCII part. With no '-', decoding starts
		// at index 0.
		int basic = label.lastIndexOf(delimiter);
		if (basic > -1) {
			String basicPart = label.substring(0, basic);
			for (char c : basicPart.toCharArray()) {
				output.add(c);
			}
		}
		int inputPos = basic + 1;
		if (inputPos >= label.length()) {
			inputPos = label.length();
		}

		while (inputPos < label.length()) {
			int oldi = i;
			int w = 1;
			for (int k = 36; ; k += 36) {
				if (inputPos >= label.length()) {
					return null;
				}
				char c = label.charAt(inputPos++);
				Integer digit = digitValue(c);
				if (digit == null) {
					return null;
				}
				i += digit * w;
				int t;
				if (k <= bias) {
					t = 1;
				} else if (k >= bias + 26) {
					t = 26;
				} else {
					t = k - bias;
				}
				if (digit < t) {
					break;
				}
				w *= 36 - t;
			}
			// i holds both the char to insert and its position: i / outLen advances n and i %
			// outLen is the index where (char) n goes.
			int outLen = output.size() + 1;
			bias = adapt(i - oldi, outLen, oldi == 0);
			n += i / outLen;
			i = i % outLen;
			output.add(i, (char) n);
			i++;
		}

		var decoded = new StringBuilder();
		for (char c : output) {
			decoded.append(c);
		}
		return decoded.toString();
	}

	/**
	 * Letters of either case map to 0..25 and '0'..'9' to 26..35. The bounds '{', '[' and ':' are
	 * the chars just after 'z', 'Z' and '9'.
	 */
	public Integer digitValue(char c) {
		if ('a' <= c && c < '{') {
			return c - 'a';
		} else if ('A' <= c && c < '[') {
			return c - 'A';
		} else if ('0' <= c && c < ':') {
			return c - '0' + 26;
		} else {
			return null;
		}
	}

	/**
	 * This is the reverse of digitValue and always emits lowercase letters. Values outside 0..35
	 * give null.
	 */
	public Character digitChar(int d) {
		if (d >= 0 && d < 26) {
			return (char) (d + 'a');
		} else if (26 <= d && d < 36) {
			return (char) (d + '0' - 26);
		} else {
			return null;
		}
	}

	/**
	 * The first adaptation divides delta by 700, and later ones divide it by 2. Example: delta
	 * 1000, numPoints 2, not first → 500 → 750 → 750/35 = 21 with k = 36 → k = 36 +
	 * (36×21)/(21+38) = 48.
	 */
	public int adapt(int delta, int numPoints, boolean firstTime) {
		final int base = 36;
		final int tmin = 1;
		final int tmax = 26;
		final int skew = 38;
		final int damp = 700;

		int k;
		if (firstTime) {
			delta = delta / damp;
		} else {
			delta = delta / 2;
		}
		delta += delta / numPoints;
		for (k = 0; delta > ((base - tmin) * tmax) / 2; k += base) {
			delta = delta / (base - tmin);
		}
		k += ((base - tmin + 1) * delta) / (delta + skew);
		return k;
	}

}

package app.landadex.patcher.resource.processor

import java.io.File

/**
 * A processor for unescaping special or escaped characters in `strings.xml` files.
 *
 * Android strings.xml escapes special characters:
 * - `\'` → `'` (apostrophe)
 * - `\"` → `"` (quote)
 * - `\n` → newline (actual newline character)
 * - `\t` → tab (actual tab character)
 * - `\\` → `\` (backslash)
 * - `\r` → carriage return
 * - `\u0000` → character by code point (Unicode escape)
 * - Surrounding quotes are removed if present
 *
 * Examples:
 * - `"Don\'t worry"` → `Don't worry`
 * - `"Say \"hi\""` → `Say "hi"`
 * - `"Line1\nLine2"` → `Line1` and `Line2` separated by a newline
 *
 * ## Edge Cases Handled
 * 1. Trailing backslashes (preserved as-is)
 * 2. Invalid escape sequences (preserved as-is)
 * 3. Double backslashes (`\\\\` → `\\`)
 * 4. Plain strings without escapes (fast path)
 * 5. Mixed escapes (`\'` and `\"` together)
 * 6. Backslash in file paths (`C:\\\\folder`)
 * 7. Unicode sequences (`\u0041` → `A`)
 * 8. Malformed Unicode (`\uXYZ` → preserved)
 *
 * ## Performance
 * O(n) single-pass algorithm with StringBuilder for efficient allocations.
 * Fast path bypasses processing for strings without quotes or backslashes.
 */
internal class StringsXmlUnEscapeProcessor(
    get: (String, String) -> File?,
    packageDirectories: Map<String, File>,
) : StringsXmlProcessor(get, packageDirectories, "Unescaping strings") {

    override fun processString(text: String): String {
        // Fast path: check if processing is needed
        // - Has surrounding quotes OR
        // - Contains escape characters
        val hasSurroundingQuotes = text.length >= 2 &&
            text[0] == '"' &&
            text[text.length - 1] == '"'
        val hasEscapes = text.indexOf('\\') >= 0

        // Returns the same instance when there are no backslashes and no outer quotes, so no copy
        // is made.
        if (!hasSurroundingQuotes && !hasEscapes) return text

        // Single-pass unescaping with StringBuilder
        val result = StringBuilder(text.length)
        var i = 0

        while (i < text.length) {
            val ch = text[i]

            // A backslash as the last character fails this check and is appended as a plain
            // character, so trailing backslashes are kept.
            if (ch == '\\' && i + 1 < text.length) {
                val next = text[i + 1]

                // Process known escape sequences
                when (next) {
                    '"', '\'' -> {
                        // Escaped quotes: \" or \' → " or '
                        result.append(next)
                        i += 2
                        continue
                    }
                    '\\' -> {
                        // Escaped backslash: \\ → \
                        result.append('\\')
                        i += 2
                        continue
                    }
                    'n' -> {
                        // Newline: \n → newline character
                        result.append('\n')
                        i += 2
                        continue
                    }
                    't' -> {
                        // Tab: \t → tab character
                        result.append('\t')
                        i += 2
                        continue
                    }
                    'r' -> {
                        // Carriage return: \r → carriage return
                        result.append('\r')
                        i += 2
                        continue
                    }
                    'u' -> {
                        // Unicode escape: \u0000 → character by Unicode code point
                        // \u takes the next 4 characters as hex digits (0000-FFFF)
                        if (i + 5 < text.length) {
                            val hexCode = text.substring(i + 2, i + 6)
                            try {
                                // A sign is not a hex digit, so "\u-041" is preserved too.
                                if (!hexCode[0].isLetterOrDigit()) throw NumberFormatException(hexCode)
                                val codeValue = hexCode.toInt(16)
                                // Convert code point to character
                                result.append(codeValue.toChar())
                                i += 6
                                continue
                            } catch (_: NumberFormatException) {
                                // Invalid hex digits, preserve as-is
                            }
                        }
                        // If parsing failed or not enough characters, output as-is and continue
                        result.append("\\u")
                        i += 2
                        continue
                    }
                    else -> {
                        // Unknown escape sequence, preserve both characters
                        result.append(ch)
                        // Only the backslash is consumed here. The next character is appended on
                        // the following pass, so "\x" stays "\x".
                        i++
                    }
                }
            } else {
                // Regular character, append as-is
                result.append(ch)
                i++
            }
        }

        // Remove surrounding quotes if present. Escaped quotes at both ends are kept.
        if (hasSurroundingQuotes) {
            return result.substring(1, result.length - 1)
        }

        return result.toString()
    }
}

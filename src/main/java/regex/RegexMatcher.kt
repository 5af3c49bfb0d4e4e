/*
 * Compiles the pattern once, at construction, and then tests whole strings against it.
 */
package regex

/**
 * Whole-string matching against one pattern, e.g. RegexMatcher("\\d+").matches("123") is true.
 */
class RegexMatcher(pattern: String) {
    /**
     * An invalid pattern throws here, when the matcher is constructed.
     */
    private val regex = Regex(pattern)

    fun matches(text: String): Boolean = regex.matches(text)
}

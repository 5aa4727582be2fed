/*
 * String predicate that is true when the text holds at least one non-whitespace character.
 */
package flipboard.service

object NotBlankPredicate : (String) -> Boolean {

    override fun invoke(text: String): Boolean {
        return !text.isBlank()
    }
}

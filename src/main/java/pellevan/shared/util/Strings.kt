package pellevan.shared.util

const val emptyString = ""

/** The trimmed text, or null when nothing but blanks is left. */
val String.trimOrNullIfBlank: String?
    get() = trim().ifEmpty { null }

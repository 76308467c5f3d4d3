package net.zenmelor.checkin.signin

/**
 * Normalizes whatever a member pastes as a "pass link" down to the bare pass token. Accepts:
 *
 *  - a **full URL** from any host, with the token as the last path segment, e.g.
 *    `https://checkin.example/pass/abc.def`.
 *  - a **bare token**, for when they copy just the `abc.def` part.
 *
 * We never *match* the URL shape (host, path): we drop any `#fragment` / `?query`, then take
 * whatever follows the last `/`.
 *
 * Returns null when nothing that looks like a token survives: an empty result, or one that still
 * contains a `:` or whitespace. The backend remains the real validator.
 */
internal fun extractPassToken(input: String): String? {
    val s = input.trim()
    if (s.isEmpty()) return null

    val token = s
        .substringBefore('#') // drop any fragment
        .substringBefore('?') // drop any query string
        .trimEnd('/') // tolerate a trailing slash on the link
        .substringAfterLast('/') // the token is the final path segment
        .trim()

    // Nothing left, or it still looks like a URL / has spaces in it — not a token.
    return token.takeIf { it.isNotEmpty() && ":" !in it && it.none(Char::isWhitespace) }
}

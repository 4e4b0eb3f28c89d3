/*
 * Renders a subtitle as sender, spoken, text length and a trailing star while speaking, e.g.
 * U:3/5*.
 */
package com.lorrotra.assistant.session

class SubtitleLineFormatter {
    operator fun invoke(it: AidoSession.Subtitle): CharSequence =
        "${if (it.fromUser) "U" else "A"}:${it.spoken}/${it.text.length}${if (it.speaking) "*" else ""}"
}

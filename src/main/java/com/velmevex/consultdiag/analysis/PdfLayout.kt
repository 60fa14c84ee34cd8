package com.velmevex.consultdiag.analysis

object PdfLayout {

    data class Line(
        val text: String,
        val bold: Boolean = false,
        val sizeSp: Float = 10f
    )

    /** Символов на строку при ширине страницы pageWidth и отступе margin. */
    fun charsPerLine(pageWidth: Int, margin: Int, sizeSp: Float): Int {
        /**
         * The floor of 20 keeps the width positive when margins exceed the page width.
         */
        val usable = (pageWidth - 2 * margin).coerceAtLeast(20)
        val charW = sizeSp * 0.55f // грубая оценка средней ширины
        /**
         * For example, width 500 at 10sp gives charW 5.5 and 90 characters.
         */
        val per = (usable / charW).toInt()
        return per.coerceIn(8, 400)
    }

    /** Перенос по словам с учётом лимита, длинные слова режутся жёстко. */
    fun wrap(text: String, limit: Int): List<String> {
        if (limit <= 0) return listOf(text)
        if (text.length <= limit) return listOf(text)
        val out = mutableListOf<String>()
        var rest = text.trim()
        while (rest.length > limit) {
            // The search runs backwards from index limit, so a space exactly at limit still yields
            // a full-length piece.
            val cut = rest.lastIndexOf(' ', limit)
            // No space, or only a leading one, forces a hard cut at limit.
            if (cut <= 0) {
                out += rest.substring(0, limit)
                rest = rest.substring(limit)
            } else {
                out += rest.substring(0, cut)
                rest = rest.substring(cut + 1)
            }
        }
        if (rest.isNotEmpty()) out += rest
        return out
    }

    /**
     * Разбивка на страницы.
     * - страницы фиксированной высоты (linesPerPage строк);
     * - «висячие» заголовки секций (bold) не оставляем одиноко внизу страницы.
     */
    fun paginate(lines: List<Line>, linesPerPage: Int): List<List<Line>> {
        if (lines.isEmpty()) return emptyList()
        val limit = linesPerPage.coerceAtLeast(1)
        val pages = mutableListOf<List<Line>>()
        var i = 0
        while (i < lines.size) {
            var end = (i + limit).coerceAtMost(lines.size)
            // не рвём страницу прямо после bold-заголовка (оставляем его следующей страницей)
            if (end < lines.size && lines[end - 1].bold && (end - i) > 1) {
                // A bold heading that would end the page moves to the next page. The (end - i) > 1
                // check keeps at least one line per page, so i always advances.
                end -= 1
            }
            pages += lines.subList(i, end)
            i = end
        }
        return pages
    }

    /** Количество страниц для данных строк. */
    fun pageCount(lines: List<Line>, linesPerPage: Int): Int {
        // Counts the pages paginate produces, so a heading moved to the next page is counted. An
        // empty list still counts as one page.
        return paginate(lines, linesPerPage).size.coerceAtLeast(1)
    }

    /** Удаляет управляющие символы (кроме перевода строки и табуляции). */
    fun sanitize(raw: String): String = buildString {
        for (ch in raw) {
            val code = ch.code
            if (ch == '\n' || ch == '\t' || code >= 0x20) {
                // DEL passes the 0x20 check, so it is excluded here.
                if (code != 0x7F) append(ch)
            }
        }
    }
}

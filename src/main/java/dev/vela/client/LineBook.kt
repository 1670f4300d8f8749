package dev.vela.client

/**
 * The line directory, kept in this process and looked up by id.
 */
object LineBook {
    /**
     * replace swaps the whole map at once, so readers see either the old or the new directory.
     */
    @Volatile private var byId: Map<String, Line> = emptyMap()

    fun replace(lines: List<Line>) {
        // With duplicate ids, the last line in the list wins.
        byId = lines.associateBy { it.id }
    }

    /**
     * Full label for a line id. An empty id stands for the automatic choice;
     * lines without a name fall back to their region, then to the id prefix.
     */
    fun title(id: String): String {
        if (id.isEmpty()) return "自动"
        val l = byId[id]
        if (l != null && l.name.isNotBlank()) return l.name
        // Fixed ids are only named here when the directory has no name for them; the region comes
        // next.
        return when (id) {
            "jp-01"  -> "日本"
            "us-01"  -> "美国"
            "th-01"  -> "泰国"
            "tcn-01" -> "泰国 · 中转"
            else     -> regionName(l?.region ?: "").ifEmpty { prefixName(id) }
        }
    }

    /** Short label for a line id; empty for an empty id. */
    fun place(id: String): String {
        // Unlike title, an empty id gives "" rather than the automatic label.
        if (id.isEmpty()) return ""
        val l = byId[id]
        if (l != null && l.name.isNotBlank()) return l.name
        return regionName(l?.region ?: "").ifEmpty { prefixName(id) }
    }

    /** A fallback name from an ISO country code, for lines whose name we don't know yet. */
    fun regionName(code: String): String = when (code.trim().uppercase()) {
        "JP" -> "日本"
        "US" -> "美国"
        "TH" -> "泰国"
        "SG" -> "新加坡"
        "HK" -> "香港"
        "TW" -> "台湾"
        "KR" -> "韩国"
        "GB", "UK" -> "英国"
        "DE" -> "德国"
        "FR" -> "法国"
        "NL" -> "荷兰"
        "CA" -> "加拿大"
        "AU" -> "澳大利亚"
        "IN" -> "印度"
        "BR" -> "巴西"
        "RU" -> "俄罗斯"
        "TR" -> "土耳其"
        "AE" -> "阿联酋"
        "VN" -> "越南"
        "MY" -> "马来西亚"
        "ID" -> "印度尼西亚"
        "PH" -> "菲律宾"
        else -> ""
    }

    /** Last-resort place from an id's prefix. */
    private fun prefixName(id: String): String {
        // Lowercased so "JP-01" matches like "jp-01"; unmatched ids come back unchanged.
        val p = id.lowercase()
        return when {
            p.startsWith("jp")  -> "日本"
            p.startsWith("us")  -> "美国"
            p.startsWith("th")  -> "泰国"
            p.startsWith("tcn") -> "泰国"
            else                -> id
        }
    }
}

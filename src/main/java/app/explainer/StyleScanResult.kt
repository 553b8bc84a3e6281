/*
 * Parses each non-blank stylesheet and each non-blank inline declaration list as CSS. It walks
 * each tree's nodes to record whether imports, keyframes or transition properties appear, and
 * collects url(...) arguments in source order. Sources whose parse throws are skipped, and the
 * companion StyleAnalyzer is the only builder of a result.
 */
package app.explainer

class StyleScanResult private constructor(
    val hasImports: Boolean,
    val urls: List<String>,
    val hasKeyframes: Boolean,
    val hasTransitions: Boolean,
) {
    companion object StyleAnalyzer {
        fun analyze(sources: List<String>, inlineDeclarations: List<String>): StyleScanResult {
            var hasImports = false
            var hasKeyframes = false
            var hasTransitions = false
            val urls = ArrayList<String>()

            // Inline declarations are wrapped in a dummy rule so they parse as CSS.
            val blocks = sources.filter { it.isNotBlank() } + inlineDeclarations
                .filter { it.isNotBlank() }
                .map { "x{$it}" }

            // Stylesheet sources come before the wrapped inline blocks, so their URLs appear first
            // in urls.
            for (source in blocks) {
                val tree = runCatching { LanguageParser.parse("css", source) }.getOrNull() ?: continue
                for (node in tree.root().nodes()) {
                    when (node.type()) {
                        "import_statement" -> hasImports = true
                        "keyframes_statement" -> hasKeyframes = true
                        "declaration" -> {
                            val property = node.fieldAny("property_name")?.let { tree.sourceText(it) }
                            // startsWith after lowercasing matches transition and its longhands,
                            // such as Transition-Duration.
                            if (property?.lowercase()?.startsWith("transition") == true) hasTransitions = true
                        }
                        "call_expression" -> {
                            val function = node.fieldAny("function_name")?.let { tree.sourceText(it) }?.lowercase()
                            if (function == "url") {
                                // Example: url( "img/a.png" ) yields img/a.png once the
                                // parentheses, quotes and surrounding spaces are stripped.
                                // Otherwise the text is kept verbatim, so url(a%20b) is not
                                // decoded.
                                node.fieldAny("arguments")?.let { arguments ->
                                    tree.sourceText(arguments).let { value ->
                                        val trimmed = value.trim()
                                            .removeSurrounding("(", ")").trim()
                                            .trim('"', '\'').trim()
                                        urls.add(trimmed)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return StyleScanResult(hasImports, urls, hasKeyframes, hasTransitions)
        }
    }
}

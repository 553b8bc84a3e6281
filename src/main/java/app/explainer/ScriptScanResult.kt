/*
 * Parses each non-blank JavaScript source with LanguageParser and walks each tree's nodes once,
 * sorting what it finds into the sets and lists of one immutable ScriptScanResult. Because the
 * constructor is private, the companion ScriptAnalyzer is the only way to build a result. The sets
 * keep first-seen order and drop duplicates across all sources, while urls and citations are lists
 * that keep repeats. memberPath, calleeName and stringLiteralValue turn syntax nodes into dotted
 * names or static string values, and they return null when a node has no such form, so the caller
 * skips it.
 */
package app.explainer

import com.c0x12c.html.HtmlCite

class ScriptScanResult private constructor(
    val identifiers: Set<String>,
    val memberAccesses: Set<String>,
    val calls: Set<String>,
    val constructors: Set<String>,
    val assignedProperties: Set<String>,
    val listenerTargets: Set<String>,
    val urls: List<String>,
    val hasImports: Boolean,
    val citations: List<HtmlCite>,
) {
    companion object ScriptAnalyzer {
        /**
         * Property names whose string assignment counts as a URL. For example, el.src = "a.png"
         * adds a.png to urls.
         */
        private val urlAttributes = setOf("src", "href", "action", "formaction", "poster", "srcset", "data")
        private val identifierTypes = setOf("identifier", "property_identifier", "shorthand_property_identifier")

        val urlAttributeNames: Set<String> get() = urlAttributes

        fun analyze(sources: List<String>): ScriptScanResult {
            val identifiers = LinkedHashSet<String>()
            val memberAccesses = LinkedHashSet<String>()
            val calls = LinkedHashSet<String>()
            val constructors = LinkedHashSet<String>()
            val assigned = LinkedHashSet<String>()
            val listenerTargets = LinkedHashSet<String>()
            val urls = ArrayList<String>()
            val citations = ArrayList<HtmlCite>()
            var hasImports = false

            // Blank sources are never parsed, and a source whose parse throws is skipped without
            // failing the whole analysis.
            for (source in sources.filter { it.isNotBlank() }) {
                val tree = runCatching { LanguageParser.parse("javascript", source) }.getOrNull() ?: continue
                for (node in tree.root().nodes()) {
                    when (node.type()) {
                        in identifierTypes -> identifiers.add(tree.sourceText(node))
                        "import_statement" -> hasImports = true
                        "member_expression" -> memberPath(tree, node)?.let { memberAccesses.add(it) }
                        "new_expression" ->
                            node.field("constructor")?.let { callee ->
                                calleeName(tree, callee)?.let { constructors.add(it) }
                            }
                        "assignment_expression" -> {
                            // Only writes to a member such as a.b = ... are recorded. A plain
                            // assignment x = ... adds nothing to assignedProperties.
                            val left = node.field("left")
                            if (left != null && left.type() == "member_expression") {
                                val property = left.field("property")
                                if (property != null) {
                                    tree.sourceText(property).let {
                                        assigned.add(it)
                                        // The URL is kept only when the right side is a static
                                        // string. So el.href = base + path records href as
                                        // assigned but adds no URL.
                                        if (it in urlAttributeNames) {
                                            node.field("right")?.let { value ->
                                                stringLiteralValue(tree, value)?.let(urls::add)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        "call_expression" -> {
                            // This continue moves on to the next node of the same tree, not to the
                            // next source.
                            val function = node.field("function") ?: continue
                            // Nodes marked extra are dropped, so the index and size checks below
                            // count only real arguments.
                            val args = node.field("arguments")?.namedChildren()
                                ?.filterNot { it.isExtra() } ?: emptyList()
                            // Examples: foo() gives foo. import("m") gives import and sets
                            // hasImports. a.b.c() gives b.c, because memberPath keeps only the
                            // object's last property. x[0].f() falls back to f, because memberPath
                            // rejects a subscript object.
                            val (callee, importKeyword) = when (function.type()) {
                                "identifier" -> tree.sourceText(function) to false
                                "import" -> "import" to true
                                "member_expression" ->
                                    (memberPath(tree, function)
                                        ?: function.field("property")?.let { tree.sourceText(it) }) to false
                                else -> null to false
                            }
                            if (importKeyword) hasImports = true
                            val name = callee ?: continue
                            calls.add(name)
                            // Matching on the last segment accepts any receiver, so
                            // window.addEventListener and el.addEventListener both qualify.
                            val method = name.substringAfterLast('.')
                            if (method == "addEventListener") {
                                args.firstOrNull()?.let { first ->
                                    stringLiteralValue(tree, first)?.let(listenerTargets::add)
                                }
                            }
                            // Example: explain.cite("Lists are ordered", 4) adds a citation with
                            // section 4. A second argument that is not a number, or that
                            // toIntOrNull rejects (such as 4.5), adds nothing, and so does a
                            // template string with substitutions.
                            if (name == "explain.cite" && args.size == 2) {
                                val statement = stringLiteralValue(tree, args[0])
                                val number = args[1]
                                val section = if (number.type() == "number")
                                    tree.sourceText(number).toIntOrNull()
                                else null
                                if (statement != null && section != null) {
                                    citations.add(HtmlCite(statement.trim(), section))
                                }
                            }
                        }
                    }
                }
            }
            return ScriptScanResult(identifiers, memberAccesses, calls, constructors, assigned, listenerTargets, urls, hasImports, citations)
        }

        /**
         * Builds base.name from a member expression, where base is the object's own name or its
         * last property, so deeper chains collapse to two segments. It returns null when the
         * property is not a plain property_identifier or the object is neither an identifier nor a
         * member expression, as in f().x.
         */
        private fun memberPath(tree: ParseTree, node: SyntaxNode): String? {
            val property = node.field("property") ?: return null
            if (property.type() != "property_identifier") return null
            val name = tree.sourceText(property)
            val obj = node.field("object") ?: return null
            val base = calleeName(tree, obj) ?: return null
            return "$base.$name"
        }

        private fun calleeName(tree: ParseTree, node: SyntaxNode): String? =
            when (node.type()) {
                "identifier" -> tree.sourceText(node)
                "member_expression" -> node.field("property")?.let { tree.sourceText(it) }
                else -> null
            }

        /**
         * Template literals are accepted only when every named child is a string fragment, which
         * excludes any with substitutions.
         */
        private fun stringLiteralValue(tree: ParseTree, node: SyntaxNode): String? {
            if (node.type() != "string" && node.type() != "template_string") return null
            val children = node.namedChildren()
            // Only literals made purely of string fragments have a static value.
            if (children.any { it.type() != "string_fragment" }) return null
            return children.joinToString(separator = "") { tree.sourceText(it) }
        }
    }
}

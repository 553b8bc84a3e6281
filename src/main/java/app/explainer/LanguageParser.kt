package app.explainer

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTree
import org.treesitter.TreeSitterCss
import org.treesitter.TreeSitterJavascript

object LanguageParser {
    /**
     * Throws for an unknown language and for a source whose tree holds a syntax error
     * (an ERROR or MISSING node).
     */
    fun parse(language: String, source: String): ParseTree {
        val grammar: TSLanguage = when (language) {
            "javascript" -> TreeSitterJavascript()
            "css" -> TreeSitterCss()
            else -> throw IllegalArgumentException("Unknown language: $language")
        }
        val parser = TSParser()
        parser.setLanguage(grammar)
        val tree = ParseTree(parser.parseString(null, source), source.toByteArray(Charsets.UTF_8))
        require(!tree.root().node.hasError()) { "Syntax error in $language source" }
        return tree
    }
}

class ParseTree(private val tree: TSTree, private val bytes: ByteArray) {
    fun root(): SyntaxNode = SyntaxNode(tree.rootNode)

    /** Node offsets count UTF-8 bytes, so the text is cut from the source's UTF-8 bytes. */
    fun sourceText(node: SyntaxNode): String =
        String(bytes, node.node.startByte, node.node.endByte - node.node.startByte, Charsets.UTF_8)
}

class SyntaxNode(internal val node: TSNode) {
    fun type(): String = node.type

    fun field(name: String): SyntaxNode? = node.getChildByFieldName(name).takeUnless { it.isNull }?.let(::SyntaxNode)

    /** The child under that field name, else the first named child of that type. */
    fun fieldAny(name: String): SyntaxNode? = field(name) ?: namedChildren().firstOrNull { it.type() == name }

    fun namedChildren(): List<SyntaxNode> = (0 until node.namedChildCount).map { SyntaxNode(node.getNamedChild(it)) }

    fun isExtra(): Boolean = node.isExtra

    /** This node and all its descendants, in document order. */
    fun nodes(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        for (i in 0 until node.childCount) yieldAll(SyntaxNode(node.getChild(i)).nodes())
    }
}

/*
 * Runs ScriptScanResult.analyze on small JavaScript sources and compares each field, in order,
 * with expected values, fixing which syntax counts as a call, constructor, URL, listener target,
 * import or citation and how several sources merge.
 */
package app.explainer

import com.c0x12c.html.HtmlCite
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScriptScanResultTest {
    private fun scan(vararg sources: String) = ScriptScanResult.analyze(sources.toList())

    @Test
    fun `names, member accesses, calls and constructors`() {
        val result = scan("const u = window.location.href; el.addEventListener(); run(); new a.Map(); ({ short });")
        assertEquals(listOf("u", "window", "location", "href", "el", "addEventListener", "run", "a", "Map", "short"), result.identifiers.toList())
        // Each access is keyed by its object's last name; the outer window.location.href comes
        // first, as location.href.
        assertEquals(listOf("location.href", "window.location", "el.addEventListener", "a.Map"), result.memberAccesses.toList())
        assertEquals(listOf("el.addEventListener", "run"), result.calls.toList())
        assertEquals(listOf("Map"), result.constructors.toList())
    }

    @Test
    fun `assignments to URL attributes give static URLs only`() {
        for (name in ScriptScanResult.urlAttributeNames) {
            assertEquals(listOf("u.png"), scan("el.$name = 'u.png';").urls, name)
        }
        // title is recorded as assigned but is no URL attribute; a string with an escape or a
        // template with a substitution yields no URL, while a plain template does.
        val result = scan("el.title = 'x'; img.src = \"a\\n.png\"; img.src = `b/\${id}`; img.src = `c.png`;")
        assertEquals(listOf("title", "src"), result.assignedProperties.toList())
        assertEquals(listOf("c.png"), result.urls)
    }

    @Test
    fun `listener targets are static first arguments`() {
        val result = scan("el.addEventListener('click', f); addEventListener(\"load\", f); el.addEventListener(name, f);")
        assertEquals(listOf("click", "load"), result.listenerTargets.toList())
    }

    @Test
    fun `imports are statements or dynamic calls`() {
        assertTrue(scan("import x from 'y';").hasImports)
        assertTrue(scan("import('./m.js').then(f);").hasImports)
        assertFalse(scan("load('./m.js');").hasImports)
    }

    @Test
    fun `citations need a string and an integer literal`() {
        // Only explain.cite with exactly a string and a decimal integer literal counts; the string
        // is trimmed and a comment between arguments is ignored.
        val result = scan(
            """
            explain.cite("  first  ", 3);
            explain.cite(/* note */ "second", 12);
            explain.cite("fraction", 1.5);
            explain.cite("hex", 0x10);
            explain.cite("three", 1, 2);
            explain.cite(text, 4);
            other.cite("other", 5);
            """
        )
        assertEquals(listOf(HtmlCite("first", 3), HtmlCite("second", 12)), result.citations)
    }

    @Test
    fun `blank and broken sources are skipped and the rest merged in first-seen order`() {
        // The third source has a syntax error, so its import is dropped too; calls keep one entry
        // per name in first-seen order while urls keep every match.
        val result = scan("b(); a.src = 'x';", "  ", "import x from 'y'; (((", "a(); b(); a.src = 'x';")
        assertFalse(result.hasImports)
        assertEquals(listOf("b", "a"), result.calls.toList())
        assertEquals(listOf("x", "x"), result.urls)
    }

    @Test
    fun `non-ASCII text gives the right names and values`() {
        // The comment's multi-byte characters shift later byte offsets, so a cut by characters
        // instead of bytes would break these names.
        val result = scan("/* 😀 é */ const café = 1; img.src = '😀/é.png'; naïve.addEventListener('ü', f);")
        assertEquals(listOf("café", "img", "src", "naïve", "addEventListener", "f"), result.identifiers.toList())
        assertEquals(listOf("😀/é.png"), result.urls)
        assertEquals(listOf("ü"), result.listenerTargets.toList())
    }
}

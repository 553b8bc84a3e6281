/*
 * Runs StyleScanResult.analyze on stylesheets and inline declarations, passed as separate lists,
 * and checks its three flags and the URLs it collects.
 */
package app.explainer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StyleScanResultTest {
    @Test
    fun `stylesheets and inline declarations`() {
        val result = StyleScanResult.analyze(
            listOf("@import url(\"base.css\");\n@keyframes spin { to { opacity: 0 } }\n.a { background: url( 'a b.png' ) }"),
            listOf("TRANSITION-Duration: 1s; background: url(c.png)"),
        )
        assertTrue(result.hasImports)
        assertTrue(result.hasKeyframes)
        // Matching is case-insensitive, and the transition-duration longhand counts.
        assertTrue(result.hasTransitions)
        // Quotes and the spaces inside url( ) are stripped, and the sheet URLs come before the
        // inline one.
        assertEquals(listOf("base.css", "a b.png", "c.png"), result.urls)
    }

    @Test
    fun `blank and broken styles are skipped`() {
        val result = StyleScanResult.analyze(
            listOf("", "@import 'x.css'; .a { {", ".b { color: red }"),
            listOf(" ", "transition: all 1s; }", "background: url(d.png)"),
        )
        // The import sits in a sheet with a syntax error, so the whole sheet is dropped.
        assertFalse(result.hasImports)
        assertFalse(result.hasTransitions)
        assertFalse(result.hasKeyframes)
        assertEquals(listOf("d.png"), result.urls)
    }
}

/*
 * Sorts the arguments by suffix into scripts, stylesheets and inline declarations, reads each
 * file, runs both scans and prints every field of the two results, one per line.
 */
import app.explainer.ScriptScanResult
import app.explainer.StyleScanResult
import java.io.File

/** Arguments: .js files are scripts, .css files stylesheets, any other argument an inline style declaration. */
fun main(args: Array<String>) {
    // Each group keeps the argument order; readText throws on a missing file before either scan
    // runs.
    val scripts = args.filter { it.endsWith(".js") }.map { File(it).readText() }
    val sheets = args.filter { it.endsWith(".css") }.map { File(it).readText() }
    // Anything not ending in .js or .css is scanned as declaration text itself and never opened,
    // so a mistyped path becomes a style string.
    val inline = args.filterNot { it.endsWith(".js") || it.endsWith(".css") }
    val script = ScriptScanResult.analyze(scripts)
    val style = StyleScanResult.analyze(sheets, inline)
    println("identifiers: ${script.identifiers}")
    println("memberAccesses: ${script.memberAccesses}")
    println("calls: ${script.calls}")
    println("constructors: ${script.constructors}")
    println("assignedProperties: ${script.assignedProperties}")
    println("listenerTargets: ${script.listenerTargets}")
    println("urls: ${script.urls}")
    println("hasImports: ${script.hasImports}")
    println("citations: ${script.citations}")
    println("style hasImports: ${style.hasImports}")
    println("style urls: ${style.urls}")
    println("style hasKeyframes: ${style.hasKeyframes}")
    println("style hasTransitions: ${style.hasTransitions}")
}

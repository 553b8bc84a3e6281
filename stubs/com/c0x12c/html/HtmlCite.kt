// Stand-in for the maker's HtmlCite, which no registry serves: the statement and section number of
// one citation, equal by value.
package com.c0x12c.html

data class HtmlCite(val statement: String, val section: Int)

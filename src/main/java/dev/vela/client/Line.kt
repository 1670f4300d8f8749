package dev.vela.client

/** One line as the server describes it. */
data class Line(val id: String, val name: String = "", val region: String = "")

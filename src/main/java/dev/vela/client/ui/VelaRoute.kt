package dev.vela.client.ui

/** The app's top-level routes. */
enum class VelaRoute { Lines, Login, Account, Email, Pay }

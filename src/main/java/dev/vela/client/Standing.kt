package dev.vela.client

/**
 * 主面板订阅行的显示：文案 [word]、色调 [tone]，以及是否已失效 [over]。
 */
data class Standing(val word: String, val tone: Tone, val over: Boolean) {
    /**
     * Tone sets the colour of the word, independent of the over flag.
     */
    enum class Tone { Off, On, Alert }
}

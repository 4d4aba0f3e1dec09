package com.seldeza.seldeza.data.settings

/** How the insights screens pick a child's topics. */
class LevelOptions {
    /** Standard: the topics' proficiencies at the level; HighScores: their high-score grades. */
    enum class LevelMode { Standard, HighScores }
}

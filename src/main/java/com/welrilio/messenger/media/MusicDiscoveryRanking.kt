package com.welrilio.messenger.media

object MusicDiscoveryRanking {
    // Saved seeds get a bonus; seeds skipped three or more times without a listen are dropped.
    fun seeds(collection: List<MusicSeed>, history: List<MusicTaste>, focus: MusicSeed? = null): List<MusicSeed> {
        // A valid focus seed replaces all ranking; an invalid one yields an empty list.
        if (focus != null) return listOf(focus).filter(MusicSeed::valid)
        val saved = collection.filter(MusicSeed::valid).distinctBy { it.identity }
        // When history repeats an identity, the last entry wins.
        val learning = history.associateBy { it.seed.identity }
        val played = history.sortedByDescending { it.lastAt }.map(MusicTaste::seed)
        val candidates = (saved + played)
            .filter(MusicSeed::valid)
            .distinctBy { it.identity }
            .filterNot { learning[it.identity]?.skipped?.let { skips -> skips >= 3 && (learning[it.identity]?.listened ?: 0) <= 0 } == true }
        // Example: saved, 2 listens, 1 skip scores 3 + 6 - 4 = 5; each term caps at 12.
        fun score(seed: MusicSeed): Int = learning[seed.identity].let { taste ->
            (if (seed in saved) 3 else 0) + minOf(12, (taste?.listened ?: 0) * 3) - minOf(12, (taste?.skipped ?: 0) * 4)
        }
        // Ties go to the most recent play; seeds never played sort as time 0.
        val ranked = candidates.sortedWith(compareByDescending(::score).thenByDescending { learning[it.identity]?.lastAt ?: 0L })
        // One seed per artist first, then the rest, capped at six.
        return (ranked.distinctBy { musicDiscoveryWords(it.artist) } + ranked)
            .distinctBy { it.identity }
            .take(6)
    }

    // Seeds skipped more often than listened to, most recent first, at most 24.
    fun exclusions(history: List<MusicTaste>): List<MusicSeed> = history
        .filter { it.skipped > it.listened }
        .sortedByDescending { it.lastAt }
        .take(24)
        .map { it.seed }

    /**
     * Both seeds must be valid; artist and cleaned title compare through musicDiscoveryWords.
     */
    fun matches(wanted: MusicSeed, actual: MusicSeed): Boolean =
        wanted.valid() && actual.valid() &&
            musicDiscoveryWords(wanted.artist) == musicDiscoveryWords(actual.artist) &&
            cleanTitle(wanted.title) == cleanTitle(actual.title)

    // Drops bracketed tags such as "(Official Video)" or "[Lyrics]" before comparing titles.
    private fun cleanTitle(title: String) = musicDiscoveryWords(
        title.replace(Regex("[\\[(](official (audio|video|music video)|audio|lyrics|lyric video)[\\])]", RegexOption.IGNORE_CASE), ""),
    )
}

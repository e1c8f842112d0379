package com.welrovan.smart.android.news.model

/**
 * Chooses which feed sources to show and with which languages. TaboolaOnly has a fixed ratio of
 * 10, CMMOnly and None have 0, and Both takes its ratio from the caller.
 */
sealed class NewsFeedMode {
    abstract val ratio: Int
    abstract val languages: List<FeedLanguage>

    /**
     * Both exposes only the CMM languages, so Taboola languages are not carried in this mode.
     */
    data class Both(private val tblFeedRatio: Int, private val cmmLanguages: List<FeedLanguage>): NewsFeedMode() {
        override val ratio: Int = tblFeedRatio
        override val languages: List<FeedLanguage> = cmmLanguages
    }
    object None : NewsFeedMode()  {
        override val ratio: Int = 0
        override val languages: List<FeedLanguage> = emptyList()
    }
    data class TaboolaOnly(private val feedLanguages: List<FeedLanguage>): NewsFeedMode(){
        override val ratio: Int = 10
        override val languages: List<FeedLanguage> = feedLanguages
    }
    data class CMMOnly(private val cmmLanguages: List<FeedLanguage>): NewsFeedMode(){
        override val ratio: Int = 0
        override val languages: List<FeedLanguage> = cmmLanguages
    }
}

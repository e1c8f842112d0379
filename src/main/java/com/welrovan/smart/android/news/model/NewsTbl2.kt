/*
 * Holds one news entry for display. Only id must be supplied; every other field defaults to one
 * fixed sample article, so `NewsTbl2(1)` yields a complete, renderable item. Because it is a data
 * class, equality and copy() work field by field.
 */
package com.welrovan.smart.android.news.model

data class NewsTbl2(
    val id: Int,
    val title: String = "Amitabh Bachchan \u090F\u0915 \u0935\u093E\u092F\u0930\u0938 \u0939\u0948\u0902? \u091C\u093E\u0928\u093F\u090F '\u092C\u093F\u0917 \u092C\u0940' \u0915\u0947 \u0932\u093F\u090F \u0915\u093F\u0938\u0928\u0947 \u0915\u0939\u0940 \u092F\u0947 \u092C\u093E\u0924? \u0935\u091C\u0939 \u091C\u093E\u0928\u0915\u0930 \u091A\u094C\u0902\u0915 \u091C\u093E\u090F\u0902\u0917\u0947 \u0906\u092A Read more...",
    val desc: String = "Amitabh Bachchan \u090F\u0915 \u0935\u093E\u092F\u0930\u0938 \u0939\u0948\u0902? \u091C\u093E\u0928\u093F\u090F '\u092C\u093F\u0917 \u092C\u0940' \u0915\u0947 \u0932\u093F\u090F \u0915\u093F\u0938\u0928\u0947 \u0915\u0939\u0940 \u092F\u0947 \u092C\u093E\u0924? \u0935\u091C\u0939 \u091C\u093E\u0928\u0915\u0930 \u091A\u094C\u0902\u0915 \u091C\u093E\u090F\u0902\u0917\u0947 \u0906\u092A ",
    val image: String = "https://imagesvs.oneindia.com/webp/hi/img/2025/07/f9411163-b04c-4859-8b16-8e8fd637926f2-1752652967.jpg",
    val link: String = "https://hindi.oneindia.com/news/entertainment/veteran-actor-kiran-kumar-says-amitabh-bachchan-is-a-virus-know-why-and-read-his-profile-hindi-1340797.html",
    val source: String = "Taboola",
    val sourceImage: String = "https://imagesvs.oneindia.com/images/oneindia-favicon-big-1749713787497.png",
    val time: Long = System.currentTimeMillis(),
)

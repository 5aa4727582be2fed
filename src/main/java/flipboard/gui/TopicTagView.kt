package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.util.NavigationHelper

/** The topic tag over an item ("#Topic"): a tap opens the topic's section. */
class TopicTagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    init {
        maxLines = 1
    }

    fun setTopic(section: Section, item: FeedItem, topic: FeedSectionLink) {
        text = "#" + topic.title
        setOnClickListener { NavigationHelper.openSectionLink(context, topic, "topic_tag") }
    }
}

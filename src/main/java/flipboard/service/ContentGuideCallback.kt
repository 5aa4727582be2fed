/*
 * Fills the recommendations cache from a content guide, keeping only profile-type subsections per
 * titled group, then marks recommendations loaded and runs and clears the waiting callbacks, all
 * under the cache's lock.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide
import rx.functions.Action1

internal class ContentGuideCallback : Action1<ConfigContentGuide?> {

    override fun call(configContentGuide: flipboard.model.ConfigContentGuide?) {
        synchronized(FlipboardManager.getRecommendationsCache()) {
            // A null guide adds nothing but still marks the state loaded and notifies the waiters.
            configContentGuide?.sections?.forEach {
                val filtered = it.sections.orEmpty().filter { it.feedType == "profile" }
                if (filtered.isNotEmpty()) {
                    FlipboardManager.getRecommendationsCache().put(it.title, filtered)
                }
            }

            FlipboardManager.setRecommendationState(FlipboardManager.RecommendationState.LOADED)
            FlipboardManager.getRecommendationCallbacks().forEach {
                it(FlipboardManager.getRecommendationsCache())
            }
            FlipboardManager.getRecommendationCallbacks().clear()
        }
    }
}

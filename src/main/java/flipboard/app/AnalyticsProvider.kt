@file:JvmName("AnalyticsProvider")

package flipboard.app

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Created on first use, bound to the application context.
 */
val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(AppInfo.app) }

/*
 * Creates the FirebaseAnalytics instance from the application on first access and reuses it
 * afterwards.
 */
package flipboard.app

import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsProvider {
@get:JvmName("getFirebaseAnalytics2") @JvmStatic
val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(AppInfo.app) }
}

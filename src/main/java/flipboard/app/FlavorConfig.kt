package flipboard.app

/**
 * What the build flavour of this app turns on. This build is the "store" flavour (AppInfo and
 * FlipboardApplication compare the flavour name "store"), the one published on the Play Store.
 */
object FlavorConfig {
    /** True for the Play Store flavour, which hides the in-app bug report. */
    const val isPlayStore = true
}

package flipboard.service

internal object HelperFactory : () -> ConfigSectionConverter {
    override fun invoke(): ConfigSectionConverter {
        // reads the static LOG field before constructing
        ConfigSectionConverter.LOG
        // Binds the converter to the application context rather than an activity.
        return ConfigSectionConverter(FlipboardManager.appContext)
    }
}

package flipboard.toolbox.rx

/**
 * Marks a FlipboardActivity whose views' loads end when it is destroyed (see
 * ViewObservables.lifecycleOf).
 */
interface LifecycleContext

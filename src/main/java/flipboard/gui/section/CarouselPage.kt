package flipboard.gui.section

/** An item view inside a home carousel page: told when its page becomes the one shown (to start or stop a video). */
interface CarouselPage {
    fun setCarouselPageActive(active: Boolean)
}

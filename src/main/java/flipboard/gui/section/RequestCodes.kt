package flipboard.gui.section

/** The request codes of the screens a section opens for a result. */
object RequestCodes {
    private const val DETAIL = 101

    @JvmStatic
    fun detailRequestCode(): Int = DETAIL
}

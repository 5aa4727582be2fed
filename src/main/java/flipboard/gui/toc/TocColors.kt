package flipboard.gui.toc

/** The colours that tiles show while their picture loads, taken in turn. */
object TocColors {
    @JvmField
    val backgroundColors = intArrayOf(0xFF37474F.toInt(), 0xFF4E342E.toInt(), 0xFF1B5E20.toInt(), 0xFF0D47A1.toInt(), 0xFF4A148C.toInt())
}

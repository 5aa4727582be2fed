/*
 * Shows a user's magazines, contributor magazines and smart-magazine boards in a two-column
 * RecyclerView grid, with optional drag reordering and per-tile action menus. updateItems rebuilds
 * the shared items list, inserting header rows between groups, and the inner adapter reads that
 * list directly for view types, binding and drag callbacks. While the grid is attached, account
 * events from the user's event bus replace or remove board tiles in the same list and report the
 * remaining smart-magazine count through countListener. Tile clicks go back through the
 * presenter's onClick to the external OnItemClickListener. Reorders are made locally first and
 * then sent to the server through moveMagazine.
 */
package flipboard.gui.section.magazine

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import flipboard.app.R
import flipboard.gui.ItemSpacingDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.ViewBindings
import flipboard.gui.board.BoardMenuActions
import flipboard.gui.board.MagazineDialogs
import flipboard.gui.reorder.ReorderCallback
import flipboard.gui.toc.TocColors
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionManager
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.StringUtil
import flipboard.toolbox.events.ActionSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ImageManager
import flipboard.util.activityFromView
import flipboard.util.bindToView

/**
 * Owns the grid's item list and adapter and wires them into the given RecyclerView when it is
 * constructed; draggable, editable and countListener are fixed for the presenter's lifetime.
 */
class MagazineGridPresenter(
        val recyclerView: RecyclerView,
        draggable: Boolean,
        private val editable: Boolean,
        private val countListener: ((Int) -> Unit)?
) : View.OnClickListener {

    /**
     * Becomes true on the first updateItems call and is never reset; until then tiles show only
     * image and title, and canDrag refuses every drag.
     */
    var loaded = false
    var itemClickListener: OnItemClickListener? = null
    private val context: Context = recyclerView.context
    val adapter = MagazineGridAdapter()
    /**
     * The single source of truth for the adapter: every mutation here must be followed by a notify
     * call on adapter, or RecyclerView will index stale positions.
     */
    val items: MutableList<MagazineGridItem> = mutableListOf()
    /**
     * Number of smart-magazine boards last passed to updateItems, decremented as boards are
     * removed; it is only reassigned when a non-empty smart list arrives, so a later null or empty
     * list leaves it unchanged.
     */
    private var smartMagazineCount: Int = 0

    init {
        // Two spans, vertical, not reversed.
        val gridLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.apply {
            layoutManager = gridLayoutManager
            addItemDecoration(ItemSpacingDecoration(context))
            adapter = this@MagazineGridPresenter.adapter
        }

        // Set after the adapter is attached; the lookup receives this presenter so it can inspect
        // the current items at layout time.
        gridLayoutManager.spanSizeLookup = GridSpanSizeLookup(this, gridLayoutManager)

        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Subscribes each time the view is attached; bindToView ties the subscription to
                // recyclerView, and observeOnMain makes the list edits below run on the main
                // thread.
                ObservableUtil.observeOnMain(FlipboardManager.instance.user.eventBus.ofTypes(SectionManager.AccountEvent.BOARD_REMOVED, SectionManager.AccountEvent.BOARDS_CHANGED)
                    .bindToView(recyclerView))
                    .doOnNext(rx.functions.Action1 {
                        when (it.type) {
                            SectionManager.AccountEvent.BOARDS_CHANGED -> {
                                val section: Section = it.section
                                // Fetches fresh board info on an IO thread and handles the result
                                // back on the main thread, where items and the adapter can be
                                // touched.
                                ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(FlapRequests.client.getBoardInfo(section.boardId))).doOnNext(rx.functions.Action1 { es ->
                                    val changedSection = es.results.firstOrNull()
                                    // Matches by remoteid and takes the last match; if none
                                    // matches, indexOf gives -1, but the null check below stops
                                    // that index from being used.
                                    val lastBoardItem = items.filter { it is BoardItem && it.board.remoteid == section.tocSection.remoteid }.lastOrNull()
                                    val indexOfLastBoardItem = items.indexOf(lastBoardItem)
                                    if (lastBoardItem != null && changedSection != null) {
                                        // Replaces the tile in place with the first returned
                                        // section, so the board keeps its grid position; a full
                                        // notifyDataSetChanged rebinds everything.
                                        items[indexOfLastBoardItem] = BoardItem(changedSection)
                                        adapter.notifyDataSetChanged()
                                    }
                                }).subscribe()
                            }
                            SectionManager.AccountEvent.BOARD_REMOVED -> {
                                val section = it.section
                                // The section or its tocSection may be null here, so the id is
                                // checked before matching.
                                if (section?.tocSection?.remoteid != null) {
                                    val lastBoardItem = items.filter { it is BoardItem && it.board.remoteid == section.tocSection.remoteid }.lastOrNull()
                                    if (lastBoardItem != null) {
                                        items.remove(lastBoardItem)
                                        adapter.notifyDataSetChanged()
                                        // Clamped so the count never goes negative, e.g. a count
                                        // of 0 stays 0 instead of becoming -1.
                                        smartMagazineCount = Math.max(smartMagazineCount - 1, 0)
                                        countListener?.invoke(smartMagazineCount)
                                    }
                                }
                            }
                            else -> {}
                        }
                    }).subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Intentionally empty.
            }
        })

        // Reordering is only wired when requested; ReorderCallback is given the adapter, which
        // implements the drag callbacks below.
        if (draggable) {
            val itemDragHelper = ItemTouchHelper(ReorderCallback(adapter, gridLayoutManager, true))
            itemDragHelper.attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Rebuilds items in three groups in order: own magazines, contributor magazines, then
     * smart-magazine boards. A header goes before a group only if something already precedes it,
     * e.g. magazines [A,B], contributors [C], smart [S1,S2] yields A, B, header, C, header, S1,
     * S2; with no own magazines, C comes first with no header.
     */
    fun updateItems(magazines: List<Magazine>?, contributorMagazines: List<Magazine>?, smartMagazines: List<TocSection>?) {
        loaded = true
        // Cleared on every call, so a refresh replaces rather than appends.
        items.clear()
        magazines?.forEach {
            items.add(MagazineItem(it))
        }

        if (contributorMagazines != null && !contributorMagazines.isEmpty()) {
            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.resources.getString(R.string.contributor_magazines_title)))
            }
            contributorMagazines.forEach { items.add(MagazineItem(it)) }
        }

        if (smartMagazines != null && !smartMagazines.isEmpty()) {
            smartMagazineCount = smartMagazines.size
            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.resources.getString(R.string.smart_magazines_title)))
            }
            smartMagazines.forEach { items.add(BoardItem(it)) }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Finds the first position whose magazine or board remoteid equals remoteId, skipping headers,
     * and scrolls the grid to it; when nothing matches, the grid is left as it is.
     */
    fun removeItemByRemoteId(remoteId: String) {
        val itemId = items.indices.find {
            val item = items[it]
            if (item is MagazineItem) {
                return@find item.magazine.remoteid == remoteId
            } else if (item is BoardItem) {
                return@find item.board.remoteid == remoteId
            }
            return@find false
        }
        if (itemId != null) {
            recyclerView.scrollToPosition(itemId)
        }
    }

    /**
     * Only tile views get this listener (see onCreateViewHolder); the view's current adapter
     * position is used to look up the item, and clicks are ignored when no listener is set.
     */
    override fun onClick(v: View) {
        itemClickListener?.let {
            val viewHolder = recyclerView.getChildAdapterPosition(v)
            when (adapter.getItemViewType(viewHolder)) {
                // Header rows are not forwarded to the listener.
                MagazineGridItem.HEADER_TYPE -> {
                    return@let
                }
                MagazineGridItem.MAGAZINE_TYPE,
                MagazineGridItem.BOARD_TYPE -> it.onItemClicked(items[viewHolder])
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(magazineGridItem: MagazineGridItem)
    }

    /**
     * Builds its views from the presenter's items list and implements the drag callbacks that
     * ReorderCallback calls.
     */
    inner class MagazineGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderCallback.DragListener {

        /**
         * Only magazine tiles owned by the current user can be dragged, and only after loading;
         * the type check runs first, so the MagazineItem cast is only reached for magazine rows.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean = loaded && viewHolder.itemViewType == MagazineGridItem.MAGAZINE_TYPE &&
                !isOtherUsersMagazine((items[viewHolder.adapterPosition] as MagazineItem).magazine)

        /**
         * Moves the item live while dragging. Remove-then-insert matches notifyItemMoved, e.g.
         * [A,B,C] moved from 0 to 2 becomes [B,C,A].
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = hoverOverViewHolder.adapterPosition

            val item = items.removeAt(fromPosition)
            items.add(toPosition, item)

            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * Sends the final position to the server as "place after" the magazine now just before the
         * drop spot; a drop at position 0 sends a null target, the same value the move-to-top
         * action uses.
         */
        override fun onItemDropped(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            val sourceTarget = (items[draggedItemViewHolder.adapterPosition] as MagazineItem).magazine.magazineTarget

            var target: String? = null
            if (dropPosition != 0) {
                target = (items[dropPosition - 1] as MagazineItem).magazine.magazineTarget
            }

            ObservableUtil.subscribeOnIo(FlapRequests.client.moveMagazine(sourceTarget, target))
                .subscribe(ActionSubscriber())
        }

        /**
         * Maps item classes to view types; anything that is neither a header nor a board is
         * treated as a magazine.
         */
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is HeaderItem -> MagazineGridItem.HEADER_TYPE
            is BoardItem -> MagazineGridItem.BOARD_TYPE
            else -> MagazineGridItem.MAGAZINE_TYPE
        }

        /**
         * Board and magazine rows share one tile view type, and only tiles are wired to the
         * presenter's click handler.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                MagazineGridItem.HEADER_TYPE -> {
                    val tileView = LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_header, parent, false)
                    HeaderViewHolder(tileView)
                }
                else -> {
                    val itemView = MagazineTileView(parent.context)
                    itemView.setOnClickListener(this@MagazineGridPresenter)
                    MagazineTileViewHolder(itemView)
                }
            }
        }

        /**
         * Views are recycled, so each bind first resets icons, subtitle and image before applying
         * the current item's state.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MagazineTileViewHolder) {
                val magazineGridItem = items[position]
                // Colors cycle by position; for example, with 5 colors, position 7 uses color
                // index 2.
                val backgroundColor = TocColors.backgroundColors[position % TocColors.backgroundColors.size]

                val magazineTileView = holder.magazineTileView
                val loaded = loaded
                val editable = editable

                if (magazineGridItem is MagazineItem) {
                    with(magazineGridItem.magazine) {

                        magazineTileView.apply {
                            backgroundImageView.clear()
                            ImageManager.with(context).placeholder(backgroundColor).image(image).into(backgroundImageView)
                            privateIconView.visibility = View.GONE
                            typeIconView.visibility = View.GONE
                            subtitleTextView.text = ""
                            titleTextView.text = title
                            // Privacy and authorship details are shown only after loading: a lock
                            // appears for non-visible magazines, and magazines by another author
                            // get a group icon and a byline when a display name exists.
                            if (loaded) {
                                privateIconView.visibility = if (isMagazineVisible) View.GONE else View.VISIBLE
                                if (author?.userid != FlipboardManager.instance.user.userId) {
                                    typeIconView.setImageResource(R.drawable.ic_group_small)
                                    typeIconView.visibility = View.VISIBLE
                                    subtitleTextView.text = if (author?.authorDisplayName != null)
                                        StringUtil.format(magazineTileView.resources.getString(R.string.toc_magazine_byline), magazineGridItem.magazine.author.authorDisplayName)
                                    else null
                                }
                            }
                            optionsIconView.visibility = if (editable) View.VISIBLE else View.GONE
                        }
                    }
                } else if (magazineGridItem is BoardItem) {
                    with(magazineGridItem.board) {
                        magazineTileView.apply {
                            backgroundImageView.clear()

                            var backgroundImage: Image? = null
                            // Uses the image from the user's matching section, if there is one;
                            // otherwise backgroundImage stays null and the placeholder color
                            // shows.
                            FlipboardManager.instance.user.findSection(remoteid)?.tocItem?.apply {
                                backgroundImage = availableImage
                            }

                            ImageManager.with(context).placeholder(backgroundColor).image(backgroundImage).into(backgroundImageView)
                            subtitleTextView.text = ""
                            titleTextView.text = getTitle()
                            // Board tiles always show the private icon, and the smart icon appears
                            // only for boards with a root topic.
                            privateIconView.visibility = View.VISIBLE

                            typeIconView.visibility = if (rootTopic != null) View.VISIBLE else View.GONE
                            typeIconView.setImageResource(R.drawable.ic_smart_small)

                            optionsIconView.visibility = if (editable) View.VISIBLE else View.GONE
                        }
                    }

                }

                // A fresh listener is set on every bind, replacing the previous one for this
                // recycled holder.
                holder.actonMenu.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val actionSheet = ActionSheet.create(holder.itemView.context)
                        // Reads the position at click time rather than using the bound position,
                        // which may be stale after moves; a holder that is no longer in the
                        // adapter does nothing.
                        val position = holder.adapterPosition
                        if (position == RecyclerView.NO_POSITION) return
                        val item = items[position]
                        if (item is MagazineItem) {
                            val magazine = item.magazine
                            // Move to top is offered only for draggable magazines that are not
                            // already first; the list and the server are updated together.
                            if (canDrag(holder) && position != 0) {
                                actionSheet.addItem(R.string.action_sheet_move_to_top) {
                                    items.add(0, items.removeAt(position))
                                    notifyItemMoved(position, 0)

                                    ObservableUtil.subscribeOnIo(FlapRequests.client.moveMagazine(magazine.magazineTarget, null))
                                        .subscribe(ActionSubscriber())
                                }
                            }

                            // Finds or creates a Section for the magazine so the settings and
                            // section actions have one to act on.
                            val section = FlipboardManager.instance.user.findOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)
                            if (!isOtherUsersMagazine(magazine)) {
                                actionSheet.addTextItem(StringUtil.format(context.getString(R.string.action_sheet_edit_section_format), magazine.title)) {
                                    MagazineDialogs.showMagazineSettings(holder.itemView.activityFromView(), section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
                                }
                            }

                            MagazineDialogs.addSectionActions(actionSheet, holder.itemView.activityFromView(), section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
                        } else if (item is BoardItem) {
                            val board = item.board
                            // Boards without a boardId get no actions, so only an empty sheet is
                            // shown.
                            if (board.boardId != null) {
                                var section = FlipboardManager.instance.user.findSection(board.remoteid)
                                // Falls back to a new Section built from the board and marks it
                                // with the board feed type.
                                if (section == null) {
                                    section = Section(board)
                                    section.tocSection.feedType = Section.FEED_TYPE_BOARD
                                }
                                // Boards without a root topic offer editing; smart boards offer
                                // personalize instead, with a brand-red tinted icon.
                                if (board.rootTopic == null) {
                                    actionSheet.addTextItem(StringUtil.format(context.getString(R.string.action_sheet_edit_section_format), board.title)) {
                                        BoardMenuActions.showEditBoard(holder.itemView.activityFromView(), section, UsageEvent.MethodEventData.overflow_menu, "profile")
                                    }
                                } else {
                                    val drawable = ContextCompat.getDrawable(holder.itemView.activityFromView(), R.drawable.ic_smart_icon)!!
                                    drawable.colorFilter = ColorUtil.createColorFilter(holder.itemView.activityFromView(), R.color.brand_red)

                                    val defaultIconSize = holder.itemView.activityFromView().resources.getDimensionPixelSize(R.dimen.smart_icon_size_small)
                                    // Bounds must be set on the drawable, or it has no size to
                                    // draw at; here it is square at smart_icon_size_small.
                                    drawable.setBounds(0, 0, defaultIconSize, defaultIconSize)
                                    actionSheet.addItem(R.string.magazine_menu_personalize, iconDrawable = drawable, textColor = R.color.brand_red) {
                                        BoardMenuActions.showPersonalize(holder.itemView.activityFromView(), section, UsageEvent.MethodEventData.overflow_menu, "profile")
                                    }
                                }
                                MagazineDialogs.showSectionActions(actionSheet, holder.itemView.activityFromView(), section, UsageEvent.MethodEventData.overflow_menu, "profile")
                            }
                        }
                        actionSheet.show()
                    }
                })
            } else if (holder is HeaderViewHolder) {
                // Header holders are created only for HEADER_TYPE rows, so this position holds a
                // HeaderItem.
                holder.headerTextView.text = (items[position] as HeaderItem).title
            }
        }

        override fun getItemCount(): Int = items.size

        inner class MagazineTileViewHolder(val magazineTileView: MagazineTileView) :
                RecyclerView.ViewHolder(magazineTileView) {
            /**
             * The options icon inside the tile opens the action sheet set up in onBindViewHolder.
             */
            val actonMenu: ImageView by ViewBindings.bindView(this, R.id.magazine_tile_options)
        }

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val headerTextView: TextView by ViewBindings.bindView(this, R.id.magazine_grid_header_text)
        }

    }

    companion object {
        /**
         * Returns true whenever the magazine author's userid differs from the signed-in user's id;
         * it drives drag permission, the edit action and move to top.
         */
        fun isOtherUsersMagazine(magazine: Magazine): Boolean {
            return FlipboardManager.instance.user.userId != magazine.author.userid
        }
    }

    /**
     * The adapter tells item kinds apart by class, not by a shared type field; these constants are
     * the RecyclerView view types it returns.
     */
    interface MagazineGridItem {
        // View types used by the grid adapter.
        companion object {
            val HEADER_TYPE = 0
            val MAGAZINE_TYPE = 1
            val BOARD_TYPE = 2
        }
    }

    class HeaderItem(val title: String) : MagazineGridItem {
        private val type = MagazineGridItem.HEADER_TYPE
    }

    class MagazineItem(val magazine: Magazine) : MagazineGridItem {
        private val type = MagazineGridItem.MAGAZINE_TYPE
    }

    class BoardItem(val board: TocSection) : MagazineGridItem {
        private val type = MagazineGridItem.BOARD_TYPE
    }
}

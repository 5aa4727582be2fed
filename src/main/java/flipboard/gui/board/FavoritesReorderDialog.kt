/*
 * Shows the user's favorite sections in a bottom sheet where they can be dragged into a new order
 * or removed. The dialog loads favorites from MessageBus on an IO thread, delivers them on the
 * main thread, and rebuilds one shared list with the user's cover stories pinned at index 0 before
 * the favorites. FavoritesAdapter renders that list and implements ReorderCallback.DragListener.
 * Moves rearrange the list locally, and drops send the move to MessageBus with indices shifted
 * past the pinned entry. Dismissing the sheet submits a usage event that reports whether any drop
 * happened.
 */
package flipboard.gui.board

import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.ViewBindings
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.LoadingDialog2
import flipboard.gui.reorder.ReorderCallback
import flipboard.io.MessageBus
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.StringUtil
import flipboard.toolbox.events.ActionSubscriber
import flipboard.toolbox.events.DefaultSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AdUtils
import flipboard.util.ImageManager
import flipboard.util.bindToActivity

class FavoritesReorderDialog(private val activity: FlipboardActivity, private val section: Section?, private val navMethod: UsageEvent.MethodEventData) {

    private val rootView: View
    private val countView: TextView
    private val recyclerView: RecyclerView
    /**
     * Shared by the dialog and the adapter; index 0 holds cover stories and the rest are favorites
     * in display order.
     */
    val sections: MutableList<Section>
    private val adapter: FavoritesAdapter = FavoritesAdapter()
    /**
     * Set on the first drop and never cleared, so the dismiss event reports success for the whole
     * session.
     */
    var hasReordered = false
    val itemTouchHelper: ItemTouchHelper

    init {
        // Kotlin runs property initializers and init blocks in declaration order, so these views
        // and the adapter exist before the second init block uses them.
        rootView = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
        countView = rootView.findViewById<TextView>(R.id.favorites_reorder_count)!!
        recyclerView = rootView.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)!!
        sections = ArrayList()
    }

    init {
        recyclerView.adapter = adapter
        // A grid with one span behaves as a single vertical column; the same layout manager is
        // given to ReorderCallback.
        val layoutManager = GridLayoutManager(activity, 1, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        ObservableUtil.mainThread(ObservableUtil.ioThread(MessageBus.refreshFavorites()))
                .subscribe(object : ActionSubscriber<List<Section>>() {
                    override fun onNext(favorites: List<Section>) {
                        updateItems(favorites)
                    }

                    // On failure the list keeps whatever it last showed, empty if nothing has
                    // arrived yet.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })
        val callback = ReorderCallback(adapter, layoutManager, false)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Also handed to RemoveClickListener as a callback, so the list is rebuilt in place and the
     * adapter fully redrawn.
     */
    private fun updateItems(sections: List<Section>) {
        this.sections.clear()
        // Cover stories always occupy the first position, ahead of the favorites
        this.sections.add(FlipboardManager.user.coverStories)
        this.sections.addAll(sections)
        adapter.notifyDataSetChanged()
        // Uses the parameter, not the field, so cover stories are not counted: five favorites make
        // a six-row list but display five out of MaxFavoritesCount.
        countView.text = StringUtil.format(activity.getString(R.string.x_of_y), sections.size, ConfigSettingStore.setting.MaxFavoritesCount)
    }

    fun show() {
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(rootView)
        dialog.setOnDismissListener {
            // With a section, a section edit_home event is tracked for it; otherwise a usage event
            // records success 1 or 0 from hasReordered, plus navMethod as target_id.
            if (section != null) {
                AdUtils.trackEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit_home, section)
            } else {
                val setGroup = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
                setGroup.set(UsageEvent.CommonEventData.success, if (hasReordered) 1 else 0)
                setGroup.set(UsageEvent.CommonEventData.target_id, navMethod)
                setGroup.submit()
            }
        }
        dialog.show()
    }

    internal inner class FavoritesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderCallback.DragListener {
        private val smartIconPadding by ViewBindings.dimen(activity, R.dimen.item_space_very_small)
        private val smartIconSize by ViewBindings.dimen(activity, R.dimen.smart_icon_size_small)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return FavoriteViewHolder(parent)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as FavoriteViewHolder
            val section = sections[position]
            // canDrag is false only at position 0, so the cover stories row gets neither handle
            // nor remove button.
            if (canDrag(holder)) {
                holder.reorderHandleView.visibility = View.VISIBLE
                holder.removeButton.visibility = View.VISIBLE
            } else {
                holder.reorderHandleView.visibility = View.GONE
                holder.removeButton.visibility = View.GONE
            }
            holder.titleTextView.text = section.displayTitle
            // Only boards with a topic get the brand-red icon, sized to a smartIconSize square, at
            // the end of the title.
            if (section.isBoard && !section.isBoardWithoutTopic) {
                val smartIcon = ContextCompat.getDrawable(activity, R.drawable.ic_smart_icon)
                smartIcon!!.setColorFilter(ColorUtil.getColor(activity, R.color.brand_red))
                smartIcon.setBounds(0, 0, smartIconSize, smartIconSize)
                holder.titleTextView.setCompoundDrawables(null, null, smartIcon, null)
                holder.titleTextView.compoundDrawablePadding = smartIconPadding
            } else {
                // Clearing is needed because recycled holders may still carry the icon from an
                // earlier board row.
                holder.titleTextView.setCompoundDrawables(null, null, null, null)
            }
            val tocItem = section.tocItem
            val image = tocItem?.availableImage
            // Falls back to the configured default magazine image when there is no TOC item, no
            // image, or an image without a valid URL.
            if (image != null && image.hasValidUrl()) {
                ImageManager.with(activity).image(image).loadInto(holder.imageView)
            } else {
                ImageManager.with(activity).load(ConfigSettingStore.setting.DefaultMagazineImageURLString).loadInto(holder.imageView)
            }
            holder.removeButton.setOnClickListener(RemoveClickListener(section, this@FavoritesReorderDialog::updateItems))
            holder.reorderHandleView.setOnTouchListener(ReorderTouchListener(this, holder))
        }

        override fun getItemCount(): Int {
            return sections.size
        }

        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val draggedIndex = draggedViewHolder.adapterPosition
            val targetIndex = targetViewHolder.adapterPosition
            // Removing first and then inserting shifts the rows between: dragging row 3 to row 1
            // moves rows 1 and 2 down to 2 and 3.
            sections.add(targetIndex, sections.removeAt(draggedIndex))
            notifyItemMoved(draggedIndex, targetIndex)
        }

        override fun onItemDropped(fromPosition: Int, fromHolder: RecyclerView.ViewHolder, toPosition: Int, toHolder: RecyclerView.ViewHolder) {
            val dialog = LoadingDialog2()
            dialog.setMessage(R.string.reordering_process)
            dialog.show(activity, "reordering")
            // Set as soon as a drop starts, before the move request completes.
            hasReordered = true
            // Positions are shifted by one because cover stories sit at index 0
            val reorderObservable = ObservableUtil.mainThread(ObservableUtil.ioThread(MessageBus.moveFavorite2(fromPosition - 1, toPosition - 1)))
                    .doOnNext(DismissLoadingAction(dialog))
            reorderObservable.bindToActivity(activity)
                    .subscribe(object : DefaultSubscriber<List<Section>>() {
                        // The local list already shows the new order and is not rolled back here;
                        // only an alert is shown.
                        override fun onError(error: Throwable) {
                            error.printStackTrace()
                            val errorDialog = AlertDialogFragment()
                            errorDialog.setTitle(R.string.compose_upload_failed_title)
                            errorDialog.setMessage(R.string.please_try_again_later)
                            errorDialog.show(activity, "error")
                        }
                    })
        }

        // The cover stories entry at position 0 is fixed
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder.adapterPosition != 0
        }

        /**
         * Views bind lazily through ViewBindings, so each lookup runs when that view is first read
         * in onBindViewHolder.
         */
        internal inner class FavoriteViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.favorites_reorder_item_view, parent, false)) {
            val imageView: ImageView by ViewBindings.bindView(this, R.id.favorites_reorder_item_image)
            val titleTextView: FLTextView by ViewBindings.bindView(this, R.id.favorites_reorder_item_title)
            val removeButton: View by ViewBindings.bindView(this, R.id.favorites_remove_icon)
            val reorderHandleView: ImageView by ViewBindings.bindView(this, R.id.favorites_reorder_icon)
        }
    }
}

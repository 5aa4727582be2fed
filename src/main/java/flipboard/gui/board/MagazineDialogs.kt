/*
 * Builds the action sheets, edit dialogs and confirmation alerts used to manage a magazine or home
 * section, and runs the requests they trigger. Menu entry points such as showSectionMenu and
 * addSectionActions add items whose clicks lead to the settings sheet, the title or description
 * dialogs, the privacy switch, cover reset, invite or delete flows. Most flows show a
 * LoadingDialog2 while their request runs, report the outcome with a toast, and record a usage
 * event with success set to 1 or 0. The object keeps no state of its own; each call builds fresh
 * dialogs and callbacks that close over the activity, section and magazine passed in.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.text.InputType
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.usage.AdUtils
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.gui.ToastUtil
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.ConfirmDialogListener
import flipboard.gui.dialog.EditTextDialog
import flipboard.gui.dialog.LoadingDialog2
import flipboard.io.MessageBus
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapApi
import flipboard.service.FlapRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.ViewUtil
import flipboard.toolbox.events.ActionSubscriber
import flipboard.toolbox.events.DefaultSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.PromptDialogs
import flipboard.util.ShareHelper
import flipboard.util.SocialHelper
import flipboard.util.bindToActivity
import rx.Observable

object MagazineDialogs {

    /**
     * String resource that titles the description dialog and also acts as the marker
     * configureEditDialog compares against to decide that the confirmed text is a description
     * rather than a title.
     */
    @JvmStatic
    val titleEditDescription: Int = flipboard.app.R.string.magazine_editing_edit_description

    /**
     * Shows a loading dialog, subscribes to the given request observable and tracks the outcome as
     * an edit of the given type. doOnNext records success once for each emitted item, doOnError
     * records failure and shows the edit error toast, and doAfterTerminate closes the dialog after
     * either completion or error, so the dialog does not stay up once the request has ended.
     */
    @JvmStatic
    fun syncSectionWithProgress(observable: rx.Observable<*>, activity: FlipboardActivity, section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String) {
        val loadingDialog = LoadingDialog2()
        loadingDialog.setMessageRes(flipboard.app.R.string.loading)
        loadingDialog.show(activity, "loading")
        bindToActivity(ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(observable)), activity)
                .doOnNext(rx.functions.Action1 {
                    trackSectionEdit(section, type, method, navFrom, 1)
                })
                .doOnError { _: Throwable ->
                    trackSectionEdit(section, type, method, navFrom, 0)
                    activity.toaster.showError(activity.getString(flipboard.app.R.string.edit_magazine_error_message))
                }
                .doAfterTerminate { ->
                    loadingDialog.dismiss()
                }
                .subscribe(DefaultSubscriber())
    }

    /**
     * Writes the new title and description onto the magazine and sends it with
     * user.updateMagazine, reporting through EditTitleDescriptionCallback. delayedProgress is
     * posted to run 500 ms later, and the callback's dismissProgress removes it. A response within
     * 500 ms finishes without the dialog appearing, while a slower one shows it until the response
     * arrives. Both edit dialogs call this, passing the field they did not edit back unchanged.
     */
    @JvmStatic
    fun saveMagazineTitleDescription(activity: FlipboardActivity, magazine: Magazine, section: Section, newTitle: String, newDescription: String?, method: UsageEvent.MethodEventData, navFrom: String) {
        val manager = FlipboardManager.instance
        val loadingDialog = LoadingDialog2()
        loadingDialog.setMessageRes(flipboard.app.R.string.editing_magazine_progress_text)
        loadingDialog.setDialogListener(object : ConfirmDialogListener() {})
        // Shows the progress dialog only when saving takes longer than the delay below
        val delayedProgress = Runnable { loadingDialog.show(activity, "editing_magazine") }
        val callback = EditTitleDescriptionCallback(section, method, navFrom, manager, magazine, activity, delayedProgress, loadingDialog)
        // The magazine object is updated in place first, so updateMagazine sends the edited
        // values.
        magazine.title = newTitle
        magazine.description = newDescription
        manager.user.updateMagazine(magazine, callback)
        FlipboardManager.postDelayed2(500L, delayedProgress)
    }

    /**
     * Receives the result of the title and description update and closes the progress UI. It is
     * created before the request and called when the result arrives, so it carries every value the
     * outcome needs. Tracking runs on the calling thread, while dialog and toast work is posted
     * through FlipboardManager.runOnMainThread.
     */
    class EditTitleDescriptionCallback(val section: Section, val method: UsageEvent.MethodEventData, val navFrom: String, val manager: FlipboardManager, val magazine: Magazine, val activity: FlipboardActivity, val delayedProgress: Runnable, val loadingDialog: LoadingDialog2) : FlapApi.Callback<Map<String, Any>> {

        override fun onSuccess(result: Map<String, Any>) {
            trackSectionEdit(section, UsageEvent.EventDataType.edit_title_description, method, navFrom, 1)
            FlipboardManager.runOnMainThread { dismissProgress() }
        }

        /**
         * Records the failed edit, then on the main thread closes the progress UI and shows the
         * fixed edit error text; the message argument itself is not displayed.
         */
        override fun onError(message: String) {
            trackSectionEdit(section, UsageEvent.EventDataType.edit_title_description, method, navFrom, 0)
            FlipboardManager.runOnMainThread {
                dismissProgress()
                activity.toaster.showError(activity.getString(flipboard.app.R.string.edit_magazine_error_message))
            }
        }

        /**
         * Removes the pending delayedProgress runnable first, so a dialog that has not yet
         * appeared is not shown after the result. It then dismisses the dialog only while the
         * activity is active.
         */
        fun dismissProgress() {
            FlipboardManager.removeFromMainThread(delayedProgress)
            if (activity.isActive) {
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * Creates a short link for the magazine and passes it to SocialHelper.sendContributorInvite
     * with the user's account name. Without a "flipboard" account, the generic share error toast
     * appears and no request is made. shortenSection2 emits a pair whose first value is used as
     * the invite URL and whose second as the title. Each emission sends an invite and submits a
     * tap_invite_contributor event tagged with the email target.
     */
    @JvmStatic
    fun inviteContributor(magazine: Magazine, activity: FlipboardActivity, navFrom: String) {
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        if (account == null) {
            ToastUtil.showError(activity, activity.getString(flipboard.app.R.string.share_error_generic))
        } else {
            val remoteId = magazine.remoteid
            // The image is optional; a magazine without one passes null as the image URL.
            val magazineImageUrl = magazine.image?.largestAvailableUrl
            FlapRequests.shortenSection2(activity, remoteId, magazine.title, magazineImageUrl, true)
                    .doOnNext(rx.functions.Action1 { stringStringPair ->
                        val inviteUrl = stringStringPair.first
                        val title = stringStringPair.second
                        SocialHelper.sendContributorInvite(activity, account.getName(), magazine.title, inviteUrl, title)
                        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                                .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteid)
                                .set(UsageEvent.CommonEventData.url, inviteUrl)
                                .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
                    })
                    .subscribe(DefaultSubscriber())
        }
    }

    /**
     * Opens an action sheet for a section. When the current user's id equals the author id of the
     * magazine found for section.meta2.magazineTarget, an edit item named with the magazine's
     * title is added first and leads to showMagazineSettings. The home and delete items from
     * showSectionActions are appended after it in every case.
     */
    @JvmStatic
    fun showSectionMenu(activity: FlipboardActivity, section: Section, eventData: UsageEvent.MethodEventData, navFrom: String) {
        val magazine = FlipboardManager.instance.user.getMagazine(section.meta2.magazineTarget)
        val actionSheet = ActionSheet.create(activity)
        val isOwner = magazine?.author?.userid == FlipboardManager.instance.user.userId
        if (isOwner) {
            val editItem = Format.format(activity.getString(flipboard.app.R.string.action_sheet_edit_section_format), magazine.title)
            actionSheet.addItem(editItem) {
                showMagazineSettings(activity, section, magazine, eventData, navFrom)
            }

        }
        showSectionActions(actionSheet, activity, section, eventData, navFrom)
        actionSheet.show()
    }

    /**
     * Shows the owner's settings sheet with six items in fixed order: edit title, edit
     * description, contributors, reset cover, privacy and delete. The delete item is drawn in
     * gray_medium with a subtitle naming the section, and it passes magazine.magazineTarget as the
     * id to delete. After showing the sheet, the method records the navigation through
     * ContentGuide.trackUsage. It then submits an enter event of type magazine_settings for the
     * section's remote id.
     */
    @JvmStatic
    fun showMagazineSettings(activity: FlipboardActivity, section: Section, magazine: Magazine, eventData: UsageEvent.MethodEventData, navFrom: String) {
        val settingSheet = ActionSheet.create(activity)
        // One var is reused for each label; addItem receives its current value at call time, so
        // reassigning it does not change items already added.
        var title = activity.getString(flipboard.app.R.string.magazine_editing_edit_title)
        settingSheet.addItem(title) {
            showEditTitleDialog(activity, section, magazine, eventData, navFrom)
        }
        title = activity.getString(titleEditDescription)
        settingSheet.addItem(title) {
            showEditDescriptionDialog(activity, section, magazine, eventData, navFrom)
        }
        title = activity.getString(flipboard.app.R.string.magazine_menu_edit_contributors)
        settingSheet.addItem(title) {
            ContentGuide.showContributors(activity, section, magazine, navFrom)
        }
        title = activity.getString(flipboard.app.R.string.action_sheet_reset_cover)
        settingSheet.addItem(title) {
            resetMagazineCover(activity, section, magazine, eventData, navFrom)
        }
        title = activity.getString(flipboard.app.R.string.magazine_menu_privacy)
        settingSheet.addItem(title) {
            showPrivacyToggle(activity, section, magazine, eventData, navFrom)
        }
        title = activity.getString(flipboard.app.R.string.action_sheet_delete_section)
        settingSheet.addItem(title, Format.format(activity.getString(flipboard.app.R.string.action_sheet_delete_subtitle_format), section.displayTitle), textColor = ContextCompat.getColor(activity, flipboard.app.R.color.gray_medium)) {
            showDeleteSectionDialog(activity, section, eventData, navFrom, magazine.magazineTarget)
        }
        settingSheet.show()
        ContentGuide.trackUsage(eventData, navFrom, null)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid).submit()
    }

    /**
     * Adds the same owner-only edit item as showSectionMenu to a sheet built by the caller, but
     * names it with section.displayTitle instead of the magazine title. Nothing is added when no
     * magazine matches or the user is not its author.
     */
    @JvmStatic
    fun addEditSectionItem(sheet: ActionSheet, activity: FlipboardActivity, section: Section, eventData: UsageEvent.MethodEventData, navFrom: String) {
        val magazine = FlipboardManager.instance.user.getMagazine(section.meta2.magazineTarget)
        if (magazine != null && FlipboardManager.instance.user.userId == magazine.author.userid) {
            val editItem = Format.format(activity.getString(flipboard.app.R.string.action_sheet_edit_section_format), section.displayTitle)
            sheet.addItem(editItem) {
                showMagazineSettings(activity, section, magazine, eventData, navFrom)
            }
        }
    }

    /**
     * Submits a magazine edit event, built by AdUtils.createUsageEvent for the section, and tags
     * it with edit type, method, origin and success. Callers in this object pass 1 for success and
     * 0 for failure.
     */
    @JvmStatic
    fun trackSectionEdit(section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
        val event = AdUtils.createUsageEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.method, method)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.success, success)
        event.submit()
    }

    /**
     * Shorthand that records a TOC event with success 0 and no section, so magazine id, name,
     * section id and target id are all null.
     */
    @JvmStatic
    fun trackTocEvent(type: String, navFrom: String) {
        trackTocEvent(type, 0, navFrom, null)
    }

    /**
     * Builds a create event through createMagazineEvent and adds the section id plus the remote
     * ids of its subsections joined with commas. For subsections with remote ids "a" and "b", the
     * target id is "a,b". An empty list gives an empty string, and a null section or null
     * subsections gives null.
     */
    @JvmStatic
    fun trackTocEvent(type: String, successData: Int, navFrom: String, section: TocSection?) {
        val event = createMagazineEvent(type, successData, navFrom, section?.remoteid, section?.title)
                .set(UsageEvent.CommonEventData.section_id, section?.remoteid)
                .set(UsageEvent.CommonEventData.target_id, section?.subsections?.let { subsections ->
                    subsections.map { it.remoteid }.joinToString(",")
                })

        event.submit()
    }

    /**
     * Shared builder for magazine create events. It returns the event without submitting it, so
     * callers can add fields before calling submit.
     */
    @JvmStatic
    private fun createMagazineEvent(type: String, successData: Int, navFrom: String?, magazineId: String?, magazineName: String?): UsageEvent {
        return UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.magazine_id, magazineId)
                .set(UsageEvent.CommonEventData.magazine_name, magazineName)
                .set(UsageEvent.CommonEventData.success, successData)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
    }

    /**
     * Shorthand for trackVisibilityEvent with success 0 and no magazine id or name.
     */
    @JvmStatic
    fun trackVisibilityChange(visibility: Section.MagazineVisibility, navFrom: String?) {
        trackVisibilityEvent(visibility, 0, navFrom, null, null)
    }

    /**
     * Maps the visibility to the event type. privateMagazine gives "private_mag", and any other
     * value, including publicMagazine, gives "public_mag". The event is submitted at once.
     */
    @JvmStatic
    fun trackVisibilityEvent(visibility: Section.MagazineVisibility, successData: Int, navFrom: String?, magazineId: String?, magazineName: String?) {
        val type = if (visibility === Section.MagazineVisibility.privateMagazine) "private_mag" else "public_mag"
        createMagazineEvent(type, successData, navFrom, magazineId, magazineName).submit()
    }

    @JvmStatic
    fun showDeleteFailedToast(activity: FlipboardActivity) {
        val resources = activity.resources
        activity.toaster.showError(resources.getString(flipboard.app.R.string.flip_error_delete_failed))
    }

    /**
     * Calls ShareHelper.unfollowMagazine for the magazine and treats its callback as the cover
     * reset outcome. On success, it logs the response, tracks change_cover with 1 and shows a done
     * toast. On failure, it logs the message and tracks 0 without any toast. No progress dialog is
     * shown.
     */
    @JvmStatic
    fun resetMagazineCover(activity: FlipboardActivity, section: Section, magazine: Magazine, eventData: UsageEvent.MethodEventData, navFrom: String) {
        ShareHelper.unfollowMagazine(magazine, object : FlapApi.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                ShareHelper.log.info("successfully reseted the cover - %s", result)
                trackSectionEdit(section, UsageEvent.EventDataType.change_cover, eventData, navFrom, 1)
                ToastUtil.showSuccess(activity, activity.getString(flipboard.app.R.string.done_button))
            }

            override fun onError(message: String) {
                ShareHelper.log.info("reseting the magazine cover has failed %s", message)
                trackSectionEdit(section, UsageEvent.EventDataType.change_cover, eventData, navFrom, 0)
            }
        })
    }


    /**
     * Opens a multi-line, sentence-capitalized dialog prefilled with the current description.
     * Passing titleEditDescription as the title is what makes configureEditDialog save the text as
     * the description. Unlike the title dialog, no extra validator is added here.
     */
    @JvmStatic
    fun showEditDescriptionDialog(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val dialog = EditTextDialog()
        dialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        dialog.setupDescriptionInput()
        dialog.setText(magazine.description)
        configureEditDialog(dialog, flipboardActivity, magazine, section, titleEditDescription, navMethod, navFrom)

    }

    /**
     * Opens the title dialog with suggestions off and word capitalization, prefilled with the
     * current title.
     */
    @JvmStatic
    fun showEditTitleDialog(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val dialog = EditTextDialog()
        dialog.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        dialog.setupTitleInput()
        dialog.setupTitleValidation()
        dialog.setText(magazine.title)
        // Extra rule on top of setupTitleValidation: the title must be non-empty and shorter than
        // 140 characters, so 139 characters pass and 140 fail.
        dialog.addValidator(object : METValidator("") {
            override fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean {
                return !isEmpty && charSequence.length < 140
            }
        })
        configureEditDialog(dialog, flipboardActivity, magazine, section, flipboard.app.R.string.edit_magazine_title, navMethod, navFrom)

    }

    /**
     * Sets the shared title, input field and OK and Cancel buttons, and wires the listener that
     * saves the edit. On OK, a failing validation shakes the field and leaves the dialog open,
     * while a passing one saves and dismisses. The keyboard is closed in onDismiss, so it runs
     * however the dialog is closed.
     */
    @JvmStatic
    private fun configureEditDialog(dialog: EditTextDialog, activity: FlipboardActivity, magazine: Magazine, section: Section, inputTitle: Int, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        dialog.setTitleRes(inputTitle)
        dialog.setupInputField()
        dialog.setPositiveButton(flipboard.app.R.string.ok_button)
        dialog.setNegativeButton(flipboard.app.R.string.cancel_button)
        dialog.setDialogListener(object : ConfirmDialogListener() {
            override fun onPositive(dialogFragment: DialogFragment) {
                // If the dialog has no edit text, OK returns early and the dialog stays open.
                val editText = dialog.editText ?: return

                if (editText.validate()) {
                    // The title resource decides which field changed. With titleEditDescription,
                    // the text becomes the description and the current title is sent unchanged.
                    // With any other resource, the text becomes the title and the current
                    // description is kept.
                    if (inputTitle == titleEditDescription) {
                        saveMagazineTitleDescription(activity, magazine, section, magazine.title, editText.text.toString(), navMethod, navFrom)
                    } else {
                        saveMagazineTitleDescription(activity, magazine, section, editText.text.toString(), magazine.description, navMethod, navFrom)
                    }
                    dialogFragment.dismiss()
                } else {
                    ViewUtil.createShakeAnimation(editText).start()
                }
            }

            override fun onNegative(dialogFragment: DialogFragment) {
                dialogFragment.dismiss()
            }

            override fun onDismiss(dialogFragment: DialogFragment) {
                AndroidUtil.dismissKeyboard(activity)
            }
        })
        dialog.show(activity, "edit_dialog")
    }

    @JvmStatic
    fun showSectionActions(sheet: ActionSheet, activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
        // Passes true for canDelete, so the delete item is offered when the section qualifies.
        addSectionActions(sheet, activity, section, methodEventData, navFrom, true)
    }

    /**
     * Adds a home toggle and, when canDelete is true, a delete item. A favorite section gets a
     * gray remove-from-home item. Any other section gets an add item, which shows a create-account
     * prompt to signed-out users instead of adding. Both requests run through
     * syncSectionWithProgress with origin "toc", tracked as remove_from_home or add_to_home.
     */
    @JvmStatic
    fun addSectionActions(sheet: ActionSheet, activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String, canDelete: Boolean) {
        if (MessageBus.isFavorite(section)) {
            sheet.addItem(activity.getString(flipboard.app.R.string.action_sheet_remove_from_home), Format.format(activity.getString(flipboard.app.R.string.action_sheet_remove_from_home_subtitle_format), section.displayTitle)
                    , textColor = ContextCompat.getColor(activity, flipboard.app.R.color.gray_medium)) {
                syncSectionWithProgress(MessageBus.removeFavorites(listOf(section), "toc"), activity, section, UsageEvent.EventDataType.remove_from_home, methodEventData, navFrom)
            }
        } else {
            sheet.addItem(flipboard.app.R.string.action_sheet_add_to_home) {
                if (FlipboardManager.instance.user.isSignedOut) {
                    PromptDialogs.showPrompt(activity, flipboard.app.R.string.create_account_prompt_title,
                            flipboard.app.R.string.create_account_prompt_smart_magazines, "toc")
                } else {
                    syncSectionWithProgress(MessageBus.addFavorite2(section, "toc"), activity, section, UsageEvent.EventDataType.add_to_home, methodEventData, navFrom)
                }
            }
        }

        // Delete is offered for boards and for magazines whose author id matches the current user.
        // Boards go to SectionContainer.deleteBoard, and other sections go to the confirmation
        // dialog through showDeleteSectionForMagazine.
        if (canDelete) {
            val delete = section.isBoard ||
                    FlipboardManager.instance.user.getMagazine(section.meta2.magazineTarget)?.author?.userid == FlipboardManager.instance.user.userId
            if (delete)
                sheet.addItem(activity.getString(flipboard.app.R.string.action_sheet_delete_section), Format.format(activity.getString(flipboard.app.R.string.action_sheet_delete_subtitle_format), section.displayTitle)
                        , textColor = ContextCompat.getColor(activity, flipboard.app.R.color.gray_medium)) {
                    if (section.isBoard) {
                        SectionContainer.deleteBoard(section, activity, section.boardInfo, methodEventData, navFrom)
                    } else {
                        showDeleteSectionForMagazine(activity, section, methodEventData, navFrom)
                    }

                }
        }

    }

    /**
     * Lists three create options, for a board, a group magazine and a collecting magazine. Each
     * launches CreateCustomMagazineActivity with its own MagazineType and passes showOnly and
     * navFrom through as given.
     */
    @JvmStatic
    fun showCreateMagazineOptions(activity: FlipboardActivity, showOnly: Boolean, navFrom: String) {
        val actionSheet = ActionSheet(activity)
        // 1338 is the request code for the create magazine screen
        actionSheet.addItem(flipboard.app.R.string.make_a_magazine_for_specific_sources_title,
                flipboard.app.R.string.make_a_magazine_for_specific_source_subtitle) {
            CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.Board, showOnly, navFrom, 1338)
        }

        actionSheet.addItem(flipboard.app.R.string.make_a_magazine_for_sharing_in_group_title,
                flipboard.app.R.string.make_a_magazine_for_sharing_in_group_subtitle) {
            CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.GroupMagazine, showOnly, navFrom, 1338)
        }
        actionSheet.addItem(flipboard.app.R.string.make_a_magazine_for_collecting_title,
                flipboard.app.R.string.make_a_magazine_for_collecting_subtitle) {
            CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.Magazine, showOnly, navFrom, 1338)
        }
        actionSheet.show()
    }

    /**
     * Shows a sheet with a switch that stands for private and sends a visibility update each time
     * it is flipped. The request repeats the magazine's title, its description (an empty string
     * when null) and its contributor invite setting alongside the new visibility. On success, the
     * new visibility is stored on the magazine, the magazine is saved, the section is refreshed
     * and success is tracked. A response with success false, or an error, shows the edit error
     * toast and is tracked as a failure in doAfterTerminate.
     */
    @JvmStatic
    fun showPrivacyToggle(activity: FlipboardActivity, section: Section, magazine: Magazine, method: UsageEvent.MethodEventData, navFrom: String) {
        // One-element array used as a mutable flag shared by the doOnNext, doOnError and
        // doAfterTerminate lambdas, so a failure is tracked only once, after the chain ends.
        val syncCountFailed = booleanArrayOf(false)
        val popupWindow = ActionSheet.create(activity)
        val view = popupWindow.inflateView(flipboard.app.R.layout.privacy_item)
        val magazinePrivacyToggle = view.findViewById<android.view.View>(flipboard.app.R.id.magazine_action_privacy_toggle) as SwitchCompat

        // The toggle stands for "private", so it is checked when the magazine is not visible
        magazinePrivacyToggle.setChecked(!magazine.isMagazineVisible())
        magazinePrivacyToggle.setOnCheckedChangeListener { buttonView, isChecked ->
            if (magazine.isMagazineVisible() != magazinePrivacyToggle.isChecked()) {
                return@setOnCheckedChangeListener
            }

            val prog = LoadingDialog2()
            prog.setMessageRes(flipboard.app.R.string.editing_magazine_progress_text)
            prog.show(activity.supportFragmentManager, "editing_magazine")
            // A checked switch means private.
            val magazineVisibility = if (isChecked) Section.MagazineVisibility.privateMagazine else Section.MagazineVisibility.publicMagazine
            val observable = FlapRequests.getClient2().updateMagazine(magazine.magazineTarget, magazineVisibility.key,
                    magazine.title, magazine.description ?: "", magazine.magazineContributorsCanInviteOthers)

            ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(observable))
                            .doOnNext(rx.functions.Action1 { flipboardBaseResponse ->
                                if (flipboardBaseResponse.success) {
                                    syncCountFailed[0] = false
                                    magazine.magazineVisibility = magazineVisibility
                                    FlipboardManager.instance.user.saveMagazine(magazine)
                                    activity.toaster.showSuccess(activity.getString(flipboard.app.R.string.done_button))
                                    SectionUpdater.refreshSection(section, true)
                                    trackSectionEdit(section, UsageEvent.EventDataType.edit_privacy, method, navFrom, 1)
                                } else {
                                    syncCountFailed[0] = true
                                    activity.toaster.showError(activity.getString(flipboard.app.R.string.edit_magazine_error_message))
                                }
                            })
                            .doOnError { throwable: Throwable ->
                                syncCountFailed[0] = true
                                buttonView.setChecked(!buttonView.isChecked())
                                activity.toaster.showError(activity.getString(flipboard.app.R.string.edit_magazine_error_message))
                            }
                            .doAfterTerminate { ->
                                if (syncCountFailed[0]) {
                                    trackSectionEdit(section, UsageEvent.EventDataType.edit_privacy, method, navFrom, 0)
                                }
                                // This chain is not passed through bindToActivity, so the dialog
                                // is dismissed only while the activity is still active.
                                if (activity.isActive) {
                                    prog.dismiss()
                                }
                            }.subscribe(ActionSubscriber())
        }
        popupWindow.addView(view)
        popupWindow.show()
    }

    /**
     * Looks up the magazine by the section's TOC remote id and hands its magazineTarget to the
     * delete dialog. When no magazine is found, the id is null, so confirming shows the
     * delete-failed toast.
     */
    @JvmStatic
    fun showDeleteSectionForMagazine(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val magazine = FlipboardManager.instance.user.getMagazineByRemoteId(section.tocSection.remoteid)
        showDeleteSectionDialog(activity, section, method, navFrom, magazine?.magazineTarget)
    }

    /**
     * Asks for confirmation before deleting the magazine with the given id; on Delete, a null or
     * empty id shows the delete-failed toast. A section on the home list is first removed from
     * favorites with origin "profile" under a loading dialog, and ShareHelper.deleteMagazine runs
     * only after that removal emits. If removal fails, delete is tracked as failed and
     * deleteMagazine is not called. A section not on the home list is deleted directly, with no
     * progress dialog and no tracking here.
     */
    @JvmStatic
    fun showDeleteSectionDialog(activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String, magazineId: String?) {
        val alert = AlertDialogFragment()
        alert.setTitle(activity.getString(flipboard.app.R.string.delete_section_alert_title))
        alert.setMessage(Format.format(activity.getString(flipboard.app.R.string.delete_section_alert_message_format), section.displayTitle))
        alert.setPositiveButton(flipboard.app.R.string.delete_button)
        alert.setNegativeButton(flipboard.app.R.string.cancel_button)
        alert.setDialogListener(object : ConfirmDialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                super.onPositive(dialog)
                if (magazineId == null || magazineId.isEmpty()) {
                    showDeleteFailedToast(activity)
                } else {
                    if (MessageBus.isFavorite(section)) {
                        val progressDialog = LoadingDialog2()
                        progressDialog.setMessageRes(flipboard.app.R.string.loading)
                        progressDialog.show(activity, " delete_magazine")
                        bindToActivity(ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(MessageBus.removeFavorites(listOf(section), "profile"))), activity)
                                .doOnError { _: Throwable ->
                                    // error
                                    trackSectionEdit(section, UsageEvent.EventDataType.delete, methodEventData, navFrom, 0)
                                    showDeleteFailedToast(activity)
                                }
                                .doOnNext(rx.functions.Action1 {
                                    // success
                                    trackSectionEdit(section, UsageEvent.EventDataType.delete, methodEventData, navFrom, 1)
                                    ShareHelper.deleteMagazine(activity, magazineId)
                                })
                                .doAfterTerminate { -> progressDialog.dismiss() }
                                .subscribe(DefaultSubscriber())
                    } else {
                        ShareHelper.deleteMagazine(activity, magazineId)
                    }
                }

            }
        })
        alert.show(activity.supportFragmentManager, "delete_magazine_dialog")
    }
}

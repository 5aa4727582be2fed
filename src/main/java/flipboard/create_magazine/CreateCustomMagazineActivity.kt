/*
 * Builds a form in code with a title, a description, a private switch and a create button, then
 * sends it to the server on an io thread and handles the reply on the main thread.
 * createSubscription is the in-flight guard: it is set when a request starts, cleared on failure
 * so the user can retry, and unsubscribed in onDestroy so a late reply is dropped. On success the
 * new magazine joins the user's list and the screen finishes with the result extras. The
 * companion's launch puts the type and show-only extras that create reads.
 */
package flipboard.create_magazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ToastUtil
import flipboard.service.FlapRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** The result's extras: the new magazine's remote id, whether one was made, and whether to open it. */
const val remoteIdExtra = "create_magazine_remote_id"
const val createdExtra = "create_magazine_created"
const val openedExtra = "create_magazine_opened"

/**
 * Makes a magazine: a title (required), a description and whether it is private. The server
 * makes it; the screen then gives the new magazine's remote id back to the screen that opened it.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {

    /** What the magazine is for; it is sent as the magazine's category. */
    enum class MagazineType { Magazine, GroupMagazine, Board }

    private lateinit var titleInput: EditText
    private lateinit var descriptionInput: EditText
    private lateinit var privateSwitch: SwitchCompat
    private var createSubscription: Subscription? = null

    /** Whether the opener asked for the new magazine to be added to the favorites too. */
    private val shouldAddToFavorites: Boolean
        get() = intent.getBooleanExtra(EXTRA_ADD_TO_FAVORITES, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (resources.displayMetrics.density * 16).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        titleInput = EditText(this).apply { setHint(R.string.create_magazine_title_hint) }
        descriptionInput = EditText(this).apply { setHint(R.string.create_magazine_description_hint) }
        privateSwitch = SwitchCompat(this).apply { setText(R.string.create_magazine_private) }
        val createButton = Button(this).apply {
            setText(R.string.create_magazine)
            setOnClickListener { create() }
        }
        form.addView(titleInput)
        form.addView(descriptionInput)
        form.addView(privateSwitch)
        form.addView(createButton)
        setContentView(form)
        title = getString(R.string.create_magazine)
    }

    override fun getPageName(): String = "create_magazine"

    override fun onDestroy() {
        createSubscription?.unsubscribe()
        createSubscription = null
        super.onDestroy()
    }

    private fun create() {
        // Tapping again while a request runs sends nothing, because only a failure clears the
        // guard and success finishes the screen.
        if (createSubscription != null) return
        // The title is trimmed, so a title of only spaces counts as empty. It then shows the error
        // on the title field and sends no request.
        val title = titleInput.text.toString().trim()
        if (title.isEmpty()) {
            titleInput.error = getString(R.string.create_magazine_title_required)
            return
        }
        val visibility = if (privateSwitch.isChecked) Section.MagazineVisibility.privateMagazine else Section.MagazineVisibility.publicMagazine
        // Without a type extra, as when the screen is opened other than through launch, the
        // magazine is made as the plain Magazine type.
        val type = intent.getStringExtra(EXTRA_TYPE) ?: MagazineType.Magazine.name
        createSubscription = FlapRequests.getClient2().createMagazine(title, descriptionInput.text.toString().trim(), visibility.key, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val magazine = response.result
                    if (response.success && magazine != null) {
                        val user = FlipboardManager.instance.user
                        // Builds a new list that holds the user's magazines plus the new one and
                        // hands the whole list to updateMagazines.
                        user.updateMagazines(user.getMagazines() + magazine)
                        // The opened extra is the inverse of show-only, so launching with showOnly
                        // false returns opened true.
                        setResult(Activity.RESULT_OK, Intent()
                                .putExtra(remoteIdExtra, magazine.remoteid)
                                .putExtra(createdExtra, true)
                                .putExtra(openedExtra, !intent.getBooleanExtra(EXTRA_SHOW_ONLY, false)))
                        finish()
                    } else {
                        // A reply without success or without a magazine clears the guard so the
                        // user can retry. It shows the server's error message when there is one,
                        // else the generic text.
                        createSubscription = null
                        ToastUtil.showError(this, response.errormessage ?: getString(R.string.create_magazine_failed))
                    }
                }, {
                    // A failed call also clears the guard, and it always shows the generic
                    // message.
                    createSubscription = null
                    ToastUtil.showError(this, getString(R.string.create_magazine_failed))
                })
    }

    /**
     * EXTRA_ADD_TO_FAVORITES is public so callers can put it in the intent, and
     * shouldAddToFavorites reads it fresh each time. The type and show-only keys are private, and
     * only launch fills them.
     */
    companion object CreateMagazineLauncher {
        private const val EXTRA_TYPE = "create_magazine_type"
        private const val EXTRA_SHOW_ONLY = "create_magazine_show_only"
        const val EXTRA_ADD_TO_FAVORITES = "create_magazine_add_to_favorites"

        @JvmStatic
        fun shouldAddToFavorites(activity: CreateCustomMagazineActivity): Boolean = activity.shouldAddToFavorites

        /** Opens the screen for a result under requestCode; showOnly makes it without opening it afterwards. */
        @JvmStatic
        fun launch(activity: Activity, type: MagazineType, showOnly: Boolean, navFrom: String, requestCode: Int) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
                    .putExtra(EXTRA_TYPE, type.name)
                    .putExtra(EXTRA_SHOW_ONLY, showOnly)
                    .putExtra("flipboard_nav_from", navFrom)
            // The opener gets RESULT_OK under requestCode only after a magazine was made.
            activity.startActivityForResult(intent, requestCode)
        }
    }
}

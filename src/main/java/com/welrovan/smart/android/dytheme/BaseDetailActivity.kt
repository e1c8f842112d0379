/*
 * Provides an abstract detail screen for one item of type Entity, which subclasses fill in with
 * their layout, view model, ids, like, delete and share hooks. In onCreate the layout is set and
 * initVm must assign viewModel, because the observers on itemModel and relatedModels are
 * registered right after. Loaded data flows from itemModel into initModel, and from relatedModels
 * into the grid adapter. Scrolling the grid fades in the title and shows or hides the scroll-up
 * button. The overflow menu leads to sharing, delete confirmation, the wish-list toggle, or a
 * report chain (showReport, optionally showCopyrightAlert, then onReport, then callSubmit).
 * PromoPager pages through images read from files or fetched from URLs.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.faltenreich.skeletonlayout.Skeleton
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.core.view.FloatingActionButton
import com.welrovan.smart.android.core.widget.FullImageView2
import com.welrovan.smart.android.dytheme.adapter.BaseDetailsDyAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import com.welrovan.smart.android.dytheme.utils.WrappedGridLayoutManager
import com.welrovan.smart.android.dytheme.vm.DyDetailViewModel

import java.io.File
import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply the layout id, the view model, the share id, the title and the hooks for like,
 * delete, menu preparation and back navigation; this class owns the shared view wiring.
 */
abstract class BaseDetailActivity<Entity> : LocalizationFragmentActivity() {
    /**
     * Vertical scroll offset from the last onScrolled call, forced to 0 when the list is at its
     * top.
     */
    private var mCurrentY: Int = 0
    /**
     * Alpha last applied to tvName, kept so the listener only writes the view when the value
     * actually changes.
     */
    private var mLastAlpha = 0f

    /**
     * Key of the shown item; together with getItemType() it selects the wish-list entry that
     * showMenu reads and writes.
     */
    protected var id: Int = 0

    protected var sererId: Int = 0

    /**
     * Scroll distance in pixels over which the title goes from transparent to opaque; set to 80dp
     * in onCreate.
     */
    private var maxHeightToScroll: Int = 0

    /**
     * These lazy lookups resolve on first access, so none of them may be touched before
     * setContentView runs in onCreate.
     */
    protected val mViewContent: View by lazy { findViewById<View>(R.id.content) }
    protected val progressDetail: View by lazy { findViewById<View>(R.id.progress_detail) }
    protected val fullView: View by lazy { findViewById<View>(R.id.frame_fullview) }
    protected val recyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    protected val tvName: TextView by lazy { findViewById<TextView>(R.id.title_detail) }
    protected val imageBlur: ImageView by lazy { findViewById<ImageView>(R.id.image_blur) }
    protected val fabScrollUp: FloatingActionButton by lazy { findViewById<FloatingActionButton>(R.id.fab_scrollUp) }

    protected var itemModel: Entity? = null

    /**
     * The unchecked cast is reached only when the adapter is a BaseDetailsDyAdapter; with any
     * other adapter, or none, the items are dropped without notice.
     */
    private fun updateRelatedItems(items: List<Entity>) {
        if (recyclerView.adapter is BaseDetailsDyAdapter<*>) {
            val adapter = recyclerView.adapter as BaseDetailsDyAdapter<Entity>
            adapter.setItems(items)
        }
    }

    /**
     * Content is made INVISIBLE rather than GONE, so it keeps its layout space while the
     * placeholder covers it. For a Skeleton, the shimmer is switched on or off together with the
     * skeleton state.
     */
    protected fun updateProgress(showProgress: Boolean) {
        if (progressDetail is Skeleton) {
            val progressView = progressDetail as Skeleton
            if (showProgress) {
                mViewContent.visibility = View.INVISIBLE
                progressDetail.visibility = View.VISIBLE
                progressView.showShimmer = true
                progressView.showSkeleton()
            } else {
                progressView.showShimmer = false
                progressView.showOriginal()
                mViewContent.visibility = View.VISIBLE
                progressDetail.visibility = View.GONE
            }
        } else {
            if (showProgress) {
                mViewContent.visibility = View.INVISIBLE
                progressDetail.visibility = View.VISIBLE
            } else {
                mViewContent.visibility = View.VISIBLE
                progressDetail.visibility = View.GONE
            }
        }

    }

    /**
     * Must be assigned inside initVm; onCreate reads it right after that call, so leaving it unset
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var viewModel: DyDetailViewModel<Entity>

    /**
     * Set by subclasses; while it is null, updateLike only prints the requested state.
     */
    var btnLike: ImageButton? = null

    internal abstract fun getItemType(): TagType

    protected abstract fun initVm()
    protected abstract fun getLayoutId(): Int
    protected abstract fun initModel(model: Entity?)
    protected abstract suspend fun onLike(): Boolean
    protected abstract fun setViews()
    protected abstract fun exitOnBackPressed()
    internal abstract fun getShareId(): String
    protected abstract fun getItemTitle(): String?

    override fun onCreate(savedInstanceState: Bundle?) {
        // The dark theme is chosen only when ThemeUtils.isDark is set and the device runs API 21
        // or higher; in every other case the light theme is used.
        super.onCreate(
            savedInstanceState, if (ThemeUtils.isDark
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ) com.welrovan.smart.android.core.R.style.ThemeCenter_Dark
            else com.welrovan.smart.android.core.R.style.ThemeCenter_Light
        )
        setContentView(getLayoutId())
        // The title starts fully transparent and the scroll listener fades it in. The content
        // stays hidden until updateProgress(false) or a subclass shows it.
        tvName.alpha = 0f
        fullView.visibility = View.INVISIBLE
        mViewContent.visibility = View.INVISIBLE
        // Runs before any use of viewModel below, because it is where the lateinit field gets its
        // value.
        initVm()
        // Skeleton colours follow the theme, giving a lighter grey mask and shimmer on the light
        // theme.
        if (progressDetail is Skeleton) {
            (progressDetail as Skeleton).let { s ->
                s.shimmerAngle = 30
                s.shimmerDurationInMillis = 1200
                s.maskColor =
                    if (ThemeUtils.isDark) Color.parseColor("#999999")
                    else Color.parseColor("#CCCCCC")
                s.shimmerColor =
                    if (ThemeUtils.isDark) Color.parseColor("#787878")
                    else Color.parseColor("#B2B2B2")
            }
        }

        findViewById<View>(R.id.btn_more).setOnClickListener {
            showMenu(it)
        }
        findViewById<View>(R.id.btn_back).setOnClickListener {
            exitOnBackPressed()
        }

        // Three columns on tablets and two otherwise; the same count is the full-row span in the
        // lookup below.
        val isTablet = isTablet()
        val columnSize = if (isTablet) 3 else 2
        val layoutMgr = WrappedGridLayoutManager(this, columnSize)
        recyclerView.layoutManager = layoutMgr
        layoutMgr.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The lookup dereferences the adapter with !!, so an adapter must be set before the
            // grid lays out. For example, with 3 columns a view type of 2 spans 3 cells, while
            // type 5 spans 1.
            override fun getSpanSize(position: Int): Int {
                // view types below 4 take the full row, the rest one column
                return if (recyclerView.adapter!!.getItemViewType(position) < 4) columnSize
                else 1
            }
        }
        // Each emission rebuilds the screen through initModel. The button is made VISIBLE and then
        // hidden through hide(false), so the scroll listener alone decides when it appears.
        viewModel.itemModel.observe(this, { model ->
            initModel(model)
            fabScrollUp.visibility = View.VISIBLE
            fabScrollUp.hide(false)
        })
        fabScrollUp.setOnClickListener {
            // Past position 20 the list jumps straight to the top, with stopScroll cancelling any
            // running fling first. Nearer the top it scrolls smoothly.
            if (layoutMgr.findFirstVisibleItemPosition() > 20) {
                recyclerView.stopScroll()
                recyclerView.scrollToPosition(0)
            } else recyclerView.smoothScrollToPosition(0)
        }
        viewModel.relatedModels.observe(this, {
            // A null list is turned into an empty one, so the adapter is cleared rather than left
            // with stale items.
            val models = it ?: listOf()
            updateRelatedItems(models)
        })
        // Called after the layout manager and observers are in place, so subclass view setup can
        // rely on them.
        setViews()
        // Converts 80dp to pixels for the current screen density.
        maxHeightToScroll = dip2px(this, 80f)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mCurrentY = recyclerView.computeVerticalScrollOffset()
                // When the list cannot scroll further up it is at its top, so the offset is forced
                // to 0 and the title becomes fully transparent.
                if (!recyclerView.canScrollVertically(-1)) mCurrentY = 0
                // The scroll-up button is shown only once the first visible position is beyond 7.
                if (layoutMgr.findFirstVisibleItemPosition() > 7)
                    fabScrollUp.show()
                else fabScrollUp.hide()
                // The offset is clamped to the range 0 to maxHeightToScroll and then divided by
                // that maximum. For example, with a maximum of 200px an offset of 100 gives 0.5,
                // and an offset of 500 gives 1.0.
                val alpha =
                    max(mCurrentY.toFloat(), 0F).coerceAtMost(maxHeightToScroll.toFloat()) /
                            maxHeightToScroll
                if (mLastAlpha.compareTo(alpha) != 0) {
                    mLastAlpha = alpha
                    tvName.alpha = alpha
                }
            }
        })
    }

    /**
     * Subclasses return true when the item is in use, which switches the delete dialog to its
     * applied-item message.
     */
    protected open fun isApplied(): Boolean {
        return false
    }


    /**
     * A liked item gets the themeDark colour; otherwise the icon tint follows the current light or
     * dark theme. SRC_ATOP recolours the icon's visible pixels.
     */
    protected fun updateLike(isLiked: Boolean) {
        val likeColor = if (isLiked) {
            resources.getColor(com.welrovan.smart.android.core.R.color.themeDark)
        } else if (ThemeUtils.isDark) resources.getColor(com.welrovan.smart.android.core.R.color.darkTextIconTint)
        else resources.getColor(com.welrovan.smart.android.core.R.color.lightTextIconTint)
        btnLike?.setColorFilter(likeColor, PorterDuff.Mode.SRC_ATOP) ?: kotlin.run {
            println("NULL Like button $isLiked")
        }
    }

    /**
     * When offline, a toast is shown and nothing changes. Otherwise the button turns liked before
     * the request finishes, and postLike gets the result so a subclass can restore the colour.
     */
    open fun onLikeTap(v: View) {
        if (!isNetworkAvailable(this)) {
            Toast.makeText(this, com.welrovan.smart.android.core.R.string.no_internet, Toast.LENGTH_SHORT).show()
            return
        }
        updateLike(true)
        viewModel.onLike(applicationContext) {
            postLike(it)
        }
    }

    protected abstract fun postLike(result: Boolean)


    /**
     * Joins entries as key=value pairs separated by "&" without encoding them; for example, a map
     * of a=1 and b=2 becomes "a=1&b=2".
     */
    private fun Map<String, String>.toUrlParams(): String {
        return entries.joinToString("&") { "${it.key}=${it.value}" }
    }

    /**
     * The share id is placed under the given query key, followed by a fixed src parameter. For
     * example, key "t" with share id "42" yields the query "?t=42&src=launcher" on the share page.
     */
    protected fun createLink(key: String): Uri {
        val req = "?$key=${getShareId()}"

        return "https://www.share-host.example/share.php${req}&src=launcher".toUri()
    }

    abstract fun createLink(): Uri?

    abstract fun downloaded(model: Entity)

    /**
     * Opens a chooser for plain-text sharing, with the item title as subject and the text of
     * createLink() appended to the message. Any exception is printed and swallowed, so the screen
     * stays open.
     */
    fun onShareTap() {
        try {
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, getItemTitle())
                        .putExtra(
                            Intent.EXTRA_TEXT,
                            "Try this ${getItemTitle()} of Acme Home\n " + createLink()
                        )
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    getString(com.welrovan.smart.android.core.R.string.menu_share)
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called only from the positive button of the delete confirmation dialog.
     */
    protected abstract fun requestDelete()

    private fun showMenu(v: View) {
        // The menu does not open until an item model has been assigned.
        itemModel ?: return
        val mPopMenu = PopupMenu(this, v)
        mPopMenu.inflate(R.menu.dy_menu_detail)
        // Wish-list state is read once, when the menu opens. The item title and icon reflect it,
        // and the toggle below writes its negation.
        val isInWishList =
            DyLocalPrefRepository.isInWishList(applicationContext, getItemType(), id)
        val item = mPopMenu.menu.findItem(R.id.wish_list)
        item?.let {
            it.setTitle(if (isInWishList) R.string.menu_remove_wish else R.string.menu_add_wish)
            it.setIcon(if (isInWishList) R.drawable.dy_menu_wish_done else R.drawable.dy_menu_wish_add)
        }
        // Runs after the shared items are set up, so subclasses can adjust or hide any of them.
        prepareMenu(mPopMenu)
        // setForceShowIcon exists only on API 29 and above; older devices show the menu without
        // icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mPopMenu.setForceShowIcon(true)
        }
        //Menu click handler
        mPopMenu.setOnMenuItemClickListener { item1 ->
            when (item1.itemId) {
                R.id.share -> onShareTap()
                R.id.delete -> {
                    // The title embeds the item name, and the message depends on isApplied().
                    // Deletion happens only on the positive button.
                    AlertDialog.Builder(this).setTitle(
                        resources.getString(
                            R.string.dy_title_delete_,
                            getItemTitle()
                        )
                    ).setMessage(
                        if (isApplied()) com.welrovan.smart.android.core.R.string.dy_msg_delete_applied
                        else R.string.dy_msg_delete
                    ).setPositiveButton(R.string.dy_yes) { _, _ ->
                        requestDelete()
                    }.setNegativeButton(R.string.dy_no, null).create().show()
                }
                R.id.wish_list -> {
                    // The write runs in lifecycleScope and stores the opposite of the state read
                    // when this menu opened.
                    lifecycleScope.launch {
                        DyLocalPrefRepository.setInWishList(
                            applicationContext, getItemType(), id, !isInWishList
                        )
                    }
                }
                R.id.report -> {
                    showReport()
                }
            }

            true
        }

        //Show menu
        mPopMenu.show()
    }

    /**
     * Lets subclasses change the popup's items before it is shown.
     */
    protected abstract fun prepareMenu(menu: PopupMenu): Boolean

    private fun showReport() {
        if (!isNetworkAvailable(this)) {
            AlertDialog.Builder(this).setMessage(com.welrovan.smart.android.core.R.string.no_internet)
                .setPositiveButton(
                    android.R.string.ok) { _, _ -> }
                .create().show()
            return
        }
        var mSelected = -1
        // Declared before it is built so the choice listener can reach the dialog's button once
        // the dialog exists.
        var dialog: AlertDialog? = null
        dialog = AlertDialog.Builder(this).setTitle(R.string.dy_title_report)
            .setSingleChoiceItems(R.array.report_arr, mSelected) { _, j ->
                mSelected = j
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.let {
                    it.isEnabled = j >= 0
                    it.setText(
                        if (mSelected == 9 || mSelected == 10) R.string.dy_btn_next
                        else R.string.dy_btn_submit
                    )
                }
            }.setPositiveButton(R.string.dy_btn_submit) { _, _ ->
                // choices 9 and 10 continue to the copyright form
                if (mSelected == 9 || mSelected == 10) {
                    showCopyrightAlert()
                    return@setPositiveButton
                }
                // mSelected is at least 0 here, because the positive button is enabled only after
                // a choice is made.
                val reason = resources.getStringArray(R.array.report_arr)[mSelected]
                onReport(reason)
            }.setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel) { _, _ ->

            }.create()
        // AlertDialog creates its buttons when shown, so the button can only be disabled after
        // show().
        dialog.show()
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.let {
            it.isEnabled = false
        }
    }

    private fun showCopyrightAlert() {
        var mSelected = -1
        var dialog: AlertDialog? = null
        dialog = AlertDialog.Builder(this).setTitle(R.string.dy_title_report)
            .setSingleChoiceItems(R.array.copyright_arr, mSelected) { _, j ->
                mSelected = j
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.let {
                    it.isEnabled = j >= 0
                }
            }.setPositiveButton(R.string.dy_btn_submit) { _, _ ->
                val reason = resources.getStringArray(R.array.copyright_arr)[mSelected]
                onReport(reason)
            }.setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel) { _, _ ->

            }.create()
        dialog.show()
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.let {
            it.isEnabled = false
        }
    }

    /**
     * Routes the system back action to the same subclass hook as the toolbar back button.
     */
    override fun onBackPressed() {
        exitOnBackPressed()
    }

    /**
     * Clears a field's error as soon as its text changes, so a message from a failed submit
     * disappears while the user edits.
     */
    private fun EditText.autoClearError() {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                error = null
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * The form can only be closed with the close button or a successful submit, since it is not
     * cancelable. The selected reason is carried into the submitted message.
     */
    private fun onReport(reason: String) {
        var data: CharSequence
        val mView = layoutInflater.inflate(R.layout.report_form, null)
        val inputName = mView.findViewById<AppCompatEditText>(R.id.et_name)
        val inputEmail = mView.findViewById<AppCompatEditText>(R.id.et_email)
        val inputWork = mView.findViewById<AppCompatEditText>(R.id.et_work)
        val inputDocument = mView.findViewById<AppCompatEditText>(R.id.et_document)
        val inputIssue = mView.findViewById<AppCompatEditText>(R.id.et_issue)
        // The document field is optional and is never given an error, so it gets no auto-clear
        // listener.
        inputName.autoClearError()
        inputEmail.autoClearError()
        inputWork.autoClearError()
        inputIssue.autoClearError()
        val dialog = AlertDialog.Builder(this).setView(mView).setCancelable(false).create()
        mView.findViewById<View>(R.id.ib_close).setOnClickListener {
            dialog.cancel()
        }
        mView.findViewById<View>(R.id.btn_submit).setOnClickListener {
            // Every field is checked on each tap before returning, so all invalid fields show
            // their errors at once.
            var isValid = true
            data = inputName.text.toString()

            // Name rules: it must not be empty and must have at least 2 characters; for example,
            // "A" gets the invalid-name error.
            if (data.isEmpty()) {
                isValid = false
                inputName.error = getString(R.string.er_input_name_blk)
            } else if (data.length < 2) {
                isValid = false
                inputName.error = getString(R.string.er_input_name_inv)
            }
            val myName: String = data.toString()
            data = inputEmail.text.toString()
            // The email must be non-empty and match the platform's email address pattern.
            if (data.isEmpty()) {
                isValid = false
                inputEmail.error = getString(R.string.er_input_email_blk)
            } else if (!Patterns.EMAIL_ADDRESS.matcher(data).matches()) {
                isValid = false
                inputEmail.error = getString(R.string.er_input_email_inv)
            }
            val email: String = data.toString()

            data = inputWork.text.toString()
            // Work must have at least 5 characters, and the issue below at least 8.
            if (data.isEmpty()) {
                isValid = false
                inputWork.error = getString(R.string.er_input_work_blk)
            } else if (data.length < 5) {
                isValid = false
                inputWork.error = getString(R.string.er_input_work_inv)
            }
            val myWork: String = data.toString()

            data = inputIssue.text.toString()
            if (data.isEmpty()) {
                isValid = false
                inputIssue.error = getString(R.string.er_input_issue_blk)
            } else if (data.length < 8) {
                isValid = false
                inputIssue.error = getString(R.string.er_input_issue_inv)
            }
            val issue: String = data.toString()
            if (!isValid) return@setOnClickListener
            val otherInfo = StringBuilder()
            otherInfo.append("Name:$myName<br/>")
            otherInfo.append("Email:$email<br/>")
            otherInfo.append("Work:$myWork<br/>")
            val others = inputDocument.text
            if (others?.isNotEmpty() == true)
                otherInfo.append("Other Document:${inputDocument.text}<br/>")
            otherInfo.append("Details:${issue}<br/><br/>")
            // The dialog is closed only after the report has been handed to callSubmit.
            callSubmit(reason, otherInfo.toString())
            dialog.cancel()
        }
        dialog.show()
    }

    /**
     * Reads the "_weather" preferences and adds each value only when present. A coordinate of
     * exactly 0 counts as missing, so latitude 0.0 is left out. Device model, brand, API level and
     * locale are always appended.
     */
    internal fun fetchUserInfo(): String {
        val userDetails = StringBuilder("User Details:<br/>")
        val pref = getSharedPreferences("_weather", Context.MODE_PRIVATE)
        pref.getString("city", null)?.let {
            userDetails.append("City:$it<br/>")
        }
        pref.getFloat("latitude", 0f).takeIf { it != 0f }?.let {
            userDetails.append("Latitude:$it<br/>")
        }
        pref.getFloat("longitude", 0f).takeIf { it != 0f }?.let {
            userDetails.append("Longitude:$it<br/>")
        }
        pref.getString("country_code", null)?.let {
            userDetails.append("Country:$it<br/>")
        }
        userDetails.append("<br/>Device:${Build.DEVICE}<br/>")
        userDetails.append("Model:${Build.MODEL}<br/>")
        userDetails.append("Brand:${Build.BRAND}<br/>")
        userDetails.append("API:${Build.VERSION.SDK_INT}<br/>")
        userDetails.append("Locale:${Locale.getDefault()}<br/>")
        return userDetails.toString()
    }

    private fun callSubmit(reason: String, otherInfo: String) {
        val msgBody = StringBuilder()
        // The reason comes first as the subject line, followed by the form details when there are
        // any.
        msgBody.append("Subject:$reason<br/>")
        if (otherInfo.isNotEmpty()) {
            msgBody.append(otherInfo)
        }
        // submitInfo runs on the IO dispatcher inside lifecycleScope, so the work is tied to this
        // activity's lifecycle. The details are passed both inside the body and on their own.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                submitInfo(this@BaseDetailActivity, msgBody, otherInfo)
            }
        }
    }

    /**
     * Shows which item type was not found and then closes the screen.
     */
    protected fun error() {
        Toast.makeText(
            this, "No matching ${getItemType()} found",
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    /**
     * Pages through image sources. When local is true each entry is a file path; otherwise it is
     * turned into a URL through toThemeUrl. The ratio is applied to every image view, and
     * onItemTap receives the tapped page index.
     */
    inner class PromoPager(
        private val activity: Activity, private var screens: MutableList<String>,
        private var local: Boolean, private val ratio: Float, private val onItemTap: (Int) -> Unit
    ) : PagerAdapter() {

        private val mInflater: LayoutInflater = activity.layoutInflater

        /**
         * Replaces the list contents in place and switches between file and URL mode before
         * notifying the pager.
         */
        fun update(local: Boolean, items: List<String>) {
            this.local = local
            screens.clear()
            screens.addAll(items)
            notifyDataSetChanged()
        }

        /**
         * Loads the full image with a thumbnail request at 0.4 size from the same source, and uses
         * a theme-matched placeholder both while loading and on error. The inflated view itself is
         * returned as the page key.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView: View =
                mInflater.inflate(R.layout.item_pager_full_item_2, container, false)
            val mImageView: FullImageView2 = itemView.findViewById(com.welrovan.smart.android.core.R.id.image)
            mImageView.updateRatio(ratio)
            Glide.with(activity.applicationContext)
                .load(if (local) File(screens[position]) else screens[position].toThemeUrl())
                .thumbnail(
                    Glide.with(itemView.context)
                        .asDrawable().load(if (local) File(screens[position]) else screens[position].toThemeUrl())
                        .sizeMultiplier(0.4f)
                ).placeholder(
                    if (ThemeUtils.isDark) R.drawable.placeholder_dark
                    else R.drawable.placeholder_light
                )
                .error(
                    if (ThemeUtils.isDark) R.drawable.placeholder_dark
                    else R.drawable.placeholder_light
                ).into(mImageView)
            // Stores the page position on the view so that a click passes that index to onItemTap.
            itemView.tag = position
            itemView.setOnClickListener {
                (it.tag as Int?)?.let(onItemTap)
            }
            container.addView(itemView)
            return itemView
        }

        /**
         * Removes the view returned by instantiateItem, which is the object the pager hands back
         * here.
         */
        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun getCount(): Int {
            return screens.size
        }

        /**
         * Identity comparison works because instantiateItem returns the page view itself as its
         * key.
         */
        override fun isViewFromObject(view: View, objectValue: Any): Boolean {
            return view === objectValue
        }
    }

}

/*
 * Shows one wallpaper's detail screen: the id from the launching intent is handed to the view
 * model, and initModel then fills the title, like state, adapter row, blurred background and
 * full-size image from the loaded entity. The itemModel field holds that entity and is read by the
 * menu, like, share, delete and apply handlers, each of which does nothing useful until it is set.
 * The companion start methods reuse this activity when it is already on top, reloading in place
 * instead of opening another copy.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.welrovan.smart.android.core.image.BlurBitmapTransform
import com.welrovan.smart.android.dytheme.adapter.DetailsWallpaperAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.dytheme.utils.deleteDownload
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl
import com.welrovan.smart.android.dytheme.vm.DyWallpaperDetailVM

import kotlinx.coroutines.launch

class DyWallpaperDetailActivity : BaseDetailActivity<DyWallpaperEntity>() {
  private val recyclerAdapter: DetailsWallpaperAdapter by lazy {
    DetailsWallpaperAdapter(
      this
    )
  }
  private val imageFull: ImageView by lazy { findViewById(R.id.image_full) }
  private val frameFull: FrameLayout by lazy { findViewById(R.id.frame_fullview) }
  override fun getLayoutId(): Int = R.layout.activity_dywallpaper_details

  override fun getItemType(): TagType = TagType.Wallpaper

  /**
   * Falls back to an empty title while no entity has been loaded.
   */
  override fun getItemTitle(): String = itemModel?.name ?: ""

  override fun initVm() {
    viewModel = ViewModelProvider(this)[DyWallpaperDetailVM::class.java]
  }

  override fun createLink(): Uri {
    return super.createLink("wl")
  }

  override fun setViews() {
    recyclerView.adapter = recyclerAdapter
    findViewById<View>(R.id.btn_close).setOnClickListener { toggleFullscreen(false) }
    frameFull.setOnClickListener { toggleFullscreen(false) }
    // A missing "id" extra goes straight to error(); a missing "src" extra reaches the loader as
    // an empty string.
    val id = intent.getStringExtra("id")
    id?.let { lifecycleScope.launch { loadNextWallpaper(it, intent.extras?.getString("src", "")) } }
      ?: error()
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  override fun prepareMenu(menu: PopupMenu): Boolean {
    val item = menu.menu.findItem(R.id.delete)
    // The delete entry is visible only for a loaded entity that is already downloaded.
    item.isVisible = (itemModel != null && itemModel!!.isDownloaded)
    return false
  }

  /**
   * Turns the progress indicator on here; initModel turns it off once the entity arrives. The list
   * is scrolled back to position 0 so a wallpaper loaded in place starts at the top.
   */
  fun loadNextWallpaper(id: String, source: String?) {
    updateProgress(true)
    lifecycleScope.launch {
      viewModel.init(applicationContext, id, source) { error() }
      recyclerView.smoothScrollToPosition(0)
    }
  }

  override fun onLikeTap(v: View) {
    // A like can only be added here: tapping an already-liked item returns before the base handler
    // runs, so it cannot be unliked.
    if (itemModel != null && itemModel!!.isLiked) return
    super.onLikeTap(v)
  }

  override fun initModel(model: DyWallpaperEntity?) {
    // A null entity calls error() and leaves the views and itemModel as they were.
    if (model == null) {
      error()
      return
    }
    sererId = model.serverId
    id = model.id
    itemModel = model
    tvName.text = model.name
    updateLike(model.isLiked)
    recyclerAdapter.setWallpaper(model)
    updateProgress(false)
    Glide.with(this).load(model.thumb.toWallpaperUrl()).transform(BlurBitmapTransform(applicationContext)).into(imageBlur)

    // A downloaded wallpaper is shown from its local file while that file still exists. If the
    // file was removed, for example, the remote filePath URL is used instead.
    if (model.isDownloaded) {
      val f = DyWallpaperRepository.getInstance().getDownloadFile(applicationContext, model)
      if (f.exists()) {
        Glide.with(this).load(f).into(imageFull)
        return
      }
    }
    Glide.with(this).load(model.filePath.toWallpaperUrl()).into(imageFull)
  }

  override fun getShareId(): String {
    return if (itemModel != null) {
      // Uses the uuid when present, otherwise the server id as text, so a serverId of 42 gives
      // "42".
      if (itemModel!!.uuid != null) itemModel!!.uuid else sererId.toString()
    } else sererId.toString()
  }

  override suspend fun onLike(): Boolean {
    if (itemModel == null) return false
    // A null result from the repository counts as not liked.
    return DyWallpaperRepository.getInstance().likeItem(applicationContext, itemModel!!) ?: false
  }

  override fun postLike(result: Boolean) {
    if (itemModel != null) {
      itemModel!!.isLiked = result
      recyclerAdapter.setWallpaper(itemModel!!)
    }
  }

  override fun downloaded(model: DyWallpaperEntity) {
    // The download callback can arrive after the screen started closing, so it is ignored then.
    // Row 0 is redrawn to show the downloaded state.
    if (isFinishing || isDestroyed) return
    model.isDownloaded = true
    recyclerAdapter.notifyItemChanged(0)
  }

  override fun requestDelete() {
    if (itemModel != null) {
      itemModel!!.deleteDownload(applicationContext)
      itemModel!!.isDownloaded = false
      recyclerAdapter.setWallpaper(itemModel!!)
      // Sends a local broadcast carrying the uuid so that other in-app receivers learn the
      // download was removed.
      LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
        Intent("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE").putExtra("extra_id", itemModel!!.uuid)
      )
    }
  }

  protected override fun exitOnBackPressed() {
    finish()
  }

  /**
   * Full screen mode
   *
   * @param show fullscreen
   */
  fun toggleFullscreen(show: Boolean) {
    frameFull.visibility = if (show) View.VISIBLE else View.GONE
    // The content is made INVISIBLE rather than GONE, so it keeps its layout space while the full
    // image covers it.
    mViewContent.visibility = if (show) View.INVISIBLE else View.VISIBLE
    if (show) window.setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    ) else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
  }

  /**
   * Set wallpaper
   */
  fun setWallpaper(v: View?) {
    // Shows a loader until ApplyWallpaper reports back. On success the adapter reloads the applied
    // state and a toast confirms it; on failure only the loader is hidden.
    if (itemModel != null) {
      lifecycleScope.launch {
        val pb = findViewById<View>(R.id.progress_loader)
        pb.visibility = View.VISIBLE
        ApplyWallpaper.setWallpaper(this@DyWallpaperDetailActivity, itemModel!!) { success ->
          pb.visibility = View.GONE
          if (success) {
            recyclerAdapter.reloadAppliedWallpaper()
            Toast.makeText(
              this@DyWallpaperDetailActivity,
              R.string.dy_msg_wallpaper_success,
              Toast.LENGTH_SHORT
            ).show()
          }
        }
      }
    }
  }

  companion object {
    /**
     * Starting from this screen reloads in place with an empty source. Otherwise the detail screen
     * opens with request code 11; from DynamicThemesActivity, when a watch button applies to this
     * wallpaper, it opens only after a reward ad reports watched as true.
     */
    fun start(activity: Activity, wallpaper: DyWallpaperEntity) {
      if (activity is DyWallpaperDetailActivity) activity.loadNextWallpaper(
        wallpaper.uuid,
        ""
      ) else {
        val i = Intent(activity, DyWallpaperDetailActivity::class.java)
          .putExtra("id", wallpaper.uuid)
          .putExtra("src", "")
        if (activity is DynamicThemesActivity && activity.shouldShowWatchWallpaperButton(wallpaper)) {
          activity.startWatch(wallpaper.uuid, true, object : DynamicThemesActivity.RewardAdCallback {
            override fun onComplete(watched: Boolean) {
              if (watched) (activity as DynamicThemesActivity).startActivityForResult(i, 11)
            }
          })
        } else activity.startActivityForResult(i, 11)
      }
    }

    /**
     * Uses the same in-place reuse and request code 11 as the entity overload, but with no ad
     * check.
     */
    fun start(activity: Activity, id: String, source: String) {
      if (activity is DyWallpaperDetailActivity) activity.loadNextWallpaper(
        id,
        source
      ) else activity.startActivityForResult(
        Intent(activity, DyWallpaperDetailActivity::class.java)
          .putExtra("id", id)
          .putExtra("src", source), 11
      )
    }
  }
}

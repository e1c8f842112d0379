/*
 * Starts up the dynamic themes screen: init loads data on the IO dispatcher, stores the top theme
 * and wallpaper items in their repositories, then routes the launching intent. A main-thread timer
 * adds one to errorFallback every 20 seconds while it stays scheduled, and removeCallback cancels
 * it. loadingState goes false and the caller's callback runs once handleIntent invokes its
 * completion.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DynamicVM : ViewModel() {
    val loadingState: MutableLiveData<Boolean> = MutableLiveData(true)
    /**
     * Number of timeouts that fired so far, from 0 up to 3.
     */
    val errorFallback: MutableLiveData<Int> = MutableLiveData(0)
    private var timeoutRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Returns true only when a timer runnable exists; clearing it makes the next call return
     * false.
     */
    fun removeCallback():Boolean {
        return timeoutRunnable?.let {
            println("timeoutRunnable=> done removing")
            handler.removeCallbacks(it)
            timeoutRunnable = null
            true
        } ?: false
    }

    fun init(act: DynamicThemesActivity, callback: (loaded:Boolean)->Unit){
        // Cancels a timer left by an earlier init so repeated calls do not stack timers.
        timeoutRunnable?.let {
            println("timeoutRunnable=>init Removing callback")
            handler.removeCallbacks(it)
        }
        timeoutRunnable = Runnable {
            // counts timeouts and reschedules itself until the third one
            val nValue = (errorFallback.value ?: 0) + 1
            // Example: from 0 the first run gives 1 and reposts, the second gives 2 and reposts,
            // the third gives 3 and stops.
            if (nValue < 3) {
                println("timeoutRunnable=> $nValue now rescheduling")
                timeoutRunnable?.let {
                    handler.postDelayed(it, 20000)
                }
            }
            errorFallback.postValue(nValue)
        }
        viewModelScope.launch(Dispatchers.IO) {
            loadingState.postValue(true)
            val start = SystemClock.elapsedRealtime()
            timeoutRunnable?.let {
                handler.postDelayed(it, 20000)
            }
            val loadedAny = DyApiService.initAct(act.applicationContext)
            val top = DyApiService.getTopAll(act.applicationContext)

            // The third element gates the update; when it is false the repositories keep their
            // previous items.
            if (top.third) {
                DyThemeRepository.getInstance().setTopItems(top.first)
                DyWallpaperRepository.getInstance().setTopItems(top.second)
            }
            println("getTopAll time ${SystemClock.elapsedRealtime() - start}ms")

            val intent = act.intent
            // Loading ends only through this completion, so each branch of handleIntent must
            // invoke it.
            handleIntent(act, intent) {
                // A separate coroutine on the main dispatcher runs the caller's callback on the UI
                // thread.
                viewModelScope.launch(Dispatchers.Main) {
                    loadingState.postValue(false)
                    callback(loadedAny)

                }

            }
        }
    }

    private suspend fun handleIntent(act: DynamicThemesActivity, intent: Intent, callback: suspend () -> Unit) {
        // Both extras must be present; the screen is released before the referrer is handled.
        if (intent.hasExtra("ID") && intent.hasExtra("TYPE")) {
            callback()
            loadIntentByExtra(
                act as FragmentActivity,
                intent.getStringExtra("ID") ?: "",
                intent.getStringExtra("TYPE") ?: ""
            )
        } else if (intent.action == Intent.ACTION_VIEW) {
            val uri: Uri? = intent.data
            if (uri != null) {
                // Completion is handed to the load closure, so finishing this path depends on it.
                load(act as FragmentActivity, uri, callback)
            } else {
                callback()
            }
        } else {
            callback()
        }
    }

    private suspend fun loadIntentByExtra(ac: FragmentActivity, id: String, type: String) {
        // Missing extras arrive as empty strings and skip the referrer call.
        if (id.isNotEmpty() && type.isNotEmpty()) {
            var from = ""
            val extras = ac.intent.extras
            extras?.let {
                // FROM is optional and defaults to an empty string.
                if (extras.containsKey("FROM")) from = extras.getString("FROM") ?: ""
            }
            DynamicThemesActivity.handleReferrer(
                ac,
                type,
                id,
                "open",
                from
            )
        }
    }

    private suspend fun load(ac: FragmentActivity, uri: Uri, onDone:suspend ()->Unit) =
        withContext(Dispatchers.IO, DynamicVMLoadClosure(uri, onDone, ac))

    // logging is disabled
    private fun println(message: String) {
    }
}

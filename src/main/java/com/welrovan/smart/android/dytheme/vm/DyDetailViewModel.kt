/*
 * Loads one item's detail through a repository on the view model scope. init fetches the item by
 * key and source, then its download size, and then its related items. Subclasses decide how size
 * and like results change the item through the abstract hooks, and this base class never sets
 * itemModel itself. onLike does nothing until itemModel holds a value.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welrovan.smart.android.dytheme.repository.IDyRepository

import kotlinx.coroutines.launch

abstract class DyDetailViewModel<T>(val repository: IDyRepository<T>) : ViewModel() {
    val itemModel: MutableLiveData<T> = MutableLiveData()
    val relatedModels: MutableLiveData<List<T>> = MutableLiveData()

    fun init(context: Context, key: String, source: String?, onError: () -> Unit) {
        viewModelScope.launch {
            // A null source is passed as an empty string, and a null item reports through onError
            // and stops there.
            val item = repository.getItem(context, key, source.orEmpty())
            if (item == null) {
                onError()
            } else {
                val size = repository.getDownloadSize(context, item)
                updateSize(context, size, item)
                loadRelated(context, item)
            }
        }
    }

    private fun loadRelated(context: Context, item: T) {
        viewModelScope.launch {
            relatedModels.postValue(repository.loadRelatedItems(context, item))
        }
    }

    fun onLike(context: Context, callback: (Boolean) -> Unit) {
        itemModel.value?.let { item ->
            viewModelScope.launch {
                // A null like result counts as false.
                val like = repository.likeItem(context, item) == true
                updateLike(like, item)
                callback(like)
            }
        }
    }

    protected abstract fun updateLike(like: Boolean, data: T)
    protected abstract fun updateSize(context: Context, size: String, data: T)

}

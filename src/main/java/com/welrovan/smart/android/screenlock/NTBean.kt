/*
 * Holds what is needed to show one posted notification: its source app, its text, its icons, a tap
 * intent and an optional layout. Only mId, mKey and packageName make up identity, because equals
 * and hashCode use just those three fields.
 */
package com.welrovan.smart.android.screenlock

import android.app.PendingIntent
import android.graphics.drawable.Drawable
import android.widget.RemoteViews

data class NTBean(val mId: Int = 0,val packageName: String, val appName: String,val isSensitive: Boolean,var title: String="", var content: String="",val time: Long = 0L,val pIntent:PendingIntent? = null,
                  val mKey:String,val isCustom: Boolean = false,val cancelable: Boolean = false
                  ,val viewSmall: RemoteViews? = null,val largeIcon: Drawable? = null,val appIcon: Drawable? = null,val postTime: Long = 0L){
    override fun toString(): String {
        return "{mId=$mId,packageName=$packageName,mKey=$mKey,cancelable=$cancelable}"
    }
    override fun equals(other: Any?): Boolean {
        if(other == null){
            return false
        }
        return try{
            if(other is NTBean){
                // Title, content, time and icons are ignored here, so an updated copy of the same
                // notification still compares equal and replaces the old one in hash-based
                // collections.
                other.mId == mId && other.mKey == mKey && other.packageName == packageName
            }else{
                super.equals(other)
            }
        }catch (e:Exception){
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        var result = mId
        result = 31 * result + packageName.hashCode()
        result = 31 * result + mKey.hashCode()
        return result
    }


}

// Stand-in for SmoothBottomBar's listener (JitPack com.github.ibrahimsn98:SmoothBottomBar, not
// served by Maven Central).
package me.ibrahimsn.lib

interface OnItemSelectedListener {
    fun onItemSelect(pos: Int): Boolean
}

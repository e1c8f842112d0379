/*
 * Sends a beacon for one key through TblRepository, stores the returned status in the view model's
 * links map, and on a success status marks the matching NewsTbl in the shared UI state. Any
 * exception during the call or the state update is written to the state's error field instead. The
 * object is itself the suspend function, so it is passed wherever a suspend (CoroutineScope) ->
 * Unit block is expected.
 */
package com.welrovan.smart.android.news.vm

import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class FeedViewModelXSendBeaconClosure(private val key : String, private val viewModel: FeedViewModelX, private val newsTbl: NewsTbl) : suspend (CoroutineScope) -> Unit {

     override suspend fun invoke(scope: CoroutineScope) {

         try {


             val status = TblRepository.sendBeacon(key)

             viewModel.links[key] = status

             // Only 200, 201, 202, 203 and 204 count as success. A 206 or a 3xx status still lands
             // in links but leaves tblList unchanged.
             val isSuccess = status ==  HttpURLConnection.HTTP_OK || status ==   HttpURLConnection.HTTP_CREATED
                     || status ==  HttpURLConnection.HTTP_ACCEPTED
                     || status ==  HttpURLConnection.HTTP_NOT_AUTHORITATIVE
                     || status ==  HttpURLConnection.HTTP_NO_CONTENT

             if(isSuccess){

                 viewModel._uiState.update { currentState ->
                 val updatedNewsTblList =  currentState.tblList.toMutableList()

               // Matches by data.id rather than by object equality, so an entry that was copied or
               // edited since this closure was built is still found.
               val  newsIndex = updatedNewsTblList.indexOfFirst { it.data.id == newsTbl.data.id }

                     // If the item has left the list, the state is copied with an identical list.
                     if (newsIndex != -1) {
                        // The replacement is copied from the newsTbl captured at construction, not
                        // from the list entry. Any other change made to that entry in the meantime
                        // is overwritten.
                        val updatedNews =  newsTbl.copy(

                                marked = true
                        )
                         updatedNewsTblList[newsIndex] = updatedNews
                     }

                     currentState.copy(tblList = updatedNewsTblList)


                 }


             }


         }

         catch (e: Exception) {

             // Only error changes here, and tblList keeps whatever it held before the failure.
             viewModel._uiState.update { currentState -> currentState.copy(error = e.message) }
         }
     }
}

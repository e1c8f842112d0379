/*
 * Turns each call of an IDyApiService into a NetworkResponse value, so callers check a result
 * instead of handling Retrofit responses and thrown exceptions. Every override makes one
 * suspending service call and sorts what comes back. A 2xx reply with a body becomes Success with
 * the code and the unread body. A 2xx reply without a body, or a non-2xx reply, becomes Error with
 * the code and a message, and a thrown Exception becomes NetworkResponse.Exception. The class
 * keeps no state besides the injected service, so the calls do not depend on each other's order,
 * and the companion's launch and safeApiCall apply the same handling to calls built elsewhere.
 */
package com.welrovan.smart.android.dytheme.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The service is the only dependency. Every override passes its arguments, in the same order, to
 * the service method of the same name, so a changed service signature needs the matching wrapper
 * here changed too.
 */
class NetworkApi(
    private val api: IDyApiService
) : INetworkService {

    /**
     * The version and token go to the service as given. Nothing here encodes or checks them, so
     * the caller must pass the token already in the form the service expects.
     */
    override suspend fun updateUser(version: Int, tokenBase64: String): NetworkResponse<ResponseBody> {
        // The try covers both the service call and the reading of errorBody. An I/O failure while
        // turning the error body into a string therefore ends as NetworkResponse.Exception, not
        // Error.
        return try {
            val response = api.updateUser(version, tokenBase64)
            // isSuccessful holds only for codes 200 to 299. A 404 or 500 reply goes to the else
            // branch even when the server sent content.
            if (response.isSuccessful) {
                // Success needs a non-null body. A 2xx reply whose body is null, such as a 204,
                // falls through the elvis to Error with the same code and the fixed text Empty
                // response. The body is passed on unread, so whoever receives Success must read it
                // once and close it.
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                // string() reads the whole error body and closes it. With no error body the
                // message is null, so Error may carry a null message. For example, a 500 whose
                // body is the text oops gives Error(500, "oops").
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            // Catching Exception turns network and converter failures from the service call into a
            // value. Throwables that are not Exceptions still propagate to the caller.
            NetworkResponse.Exception(e)
        }
    }

    /**
     * All values are passed to the service unchanged.
     */
    override suspend fun updateUserInfo(
        version: Int,
        tokenBase64: String,
        l1Base64: String,
        l2Base64: String,
        l3Base64: String,
        l4Base64: String,
        l5Base64: String
    ): NetworkResponse<ResponseBody> {
        // One service call carries the version, the token and the five l-values, so a single
        // NetworkResponse reports the outcome for all of them together.
        return try {
            // All seven String arguments must line up with the service's parameter order. Swapping
            // two of them still compiles but sends the wrong values.
            val response = api.updateUserInfo(version, tokenBase64, l1Base64, l2Base64, l3Base64, l4Base64, l5Base64)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * Sends four Strings in the order id, type, title, additional. Because they share one type,
     * the compiler will not catch two of them swapped at a call site.
     */
    override suspend fun report(
        idBase64: String,
        typeBase64: String,
        titleBase64: String,
        additionalBase64: String
    ): NetworkResponse<ResponseBody> {
        return try {
            val response = api.report(idBase64, typeBase64, titleBase64, additionalBase64)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * The type string is not checked here. An unknown type is still sent, and any rejection comes
     * back from the server as Error with its code.
     */
    override suspend fun getTrending(type: String): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getTrending(type)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * l3 and l5 go to the service by position, as given. Nothing here rejects empty values for
     * either.
     */
    override suspend fun getTopItems(l3: String, l5: String): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getTopItems(l3, l5)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * The caller builds the RequestBody, including its content and media type. This wrapper
     * neither reads nor changes it.
     */
    override suspend fun getThemesMasterUpdated(requestBody: RequestBody): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getThemesMasterUpdated(requestBody)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * This is the same as getThemesMasterUpdated except for the service method it calls, so any
     * change to the outcome handling has to be made in both.
     */
    override suspend fun getWallpaperMasterUpdated(requestBody: RequestBody): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getWallpaperMasterUpdated(requestBody)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * The page number is not bounds-checked. Zero or a negative page reaches the service
     * unchanged, and the reply is sorted like any other.
     */
    override suspend fun getLatestThemes(page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getLatestThemes(page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * lastThemeUpdate is a String passed straight through, so its format is whatever the caller
     * supplies. It goes out with page in a single request.
     */
    override suspend fun getRecentThemes(page: Int, lastThemeUpdate: String): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getRecentThemes(page, lastThemeUpdate)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * categoryId comes before page here and in the service call. Both are Int, so swapping them at
     * a call site compiles but asks for the wrong list.
     */
    override suspend fun getThemesByCategoryId(categoryId: Int, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getThemesByCategoryId(categoryId, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * tagId comes first in the same Int, Int pairing. An empty list sent by the server is still
     * Success, because only a null body turns a 2xx reply into Error.
     */
    override suspend fun getThemesByTagId(tagId: Int, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getThemesByTagId(tagId, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * creator is a free String. An empty creator is not filtered out and goes to the service like
     * any other value.
     */
    override suspend fun getThemesByCreator(creator: String, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getThemesByCreator(creator, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * Nothing in this class parses the body, so the caller decodes the page of themes for this
     * colorId from the Success body.
     */
    override suspend fun getThemesByColorId(colorId: Int, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getThemesByColorId(colorId, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * locality is forwarded exactly as given. Any trimming or case normalisation is up to the
     * caller.
     */
    override suspend fun getThemesByLocality(locality: String, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getThemesByLocality(locality, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * query goes through as the caller gives it, including an empty or blank string. page selects
     * the result page, as in the list calls above.
     */
    override suspend fun searchTheme(query: String, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.searchTheme(query, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * themeId is a String here, while likeTheme and downloadTheme take an Int id. A caller holding
     * one form must convert it before calling the other.
     */
    override suspend fun getTheme(themeId: String): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getTheme(themeId)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * A like is reported through the same outcome as a read. Success means only a 2xx reply with a
     * body, and that body is not inspected for any confirmation.
     */
    override suspend fun likeTheme(themeId: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.likeTheme(themeId)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * The whole download comes back unread inside Success. The caller chooses whether to stream it
     * or load it at once, and must close it either way.
     */
    override suspend fun downloadTheme(themeId: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.downloadTheme(themeId)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * This is the wallpaper counterpart of getLatestThemes, with the same unchecked page argument.
     */
    override suspend fun getLatestWallpapers(page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getLatestWallpapers(page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * lastWallpaperUpdate plays the same pass-through role for wallpapers that lastThemeUpdate
     * plays for themes, with no format check here.
     */
    override suspend fun getRecentWallpapers(page: Int, lastWallpaperUpdate: String): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getRecentWallpapers(page, lastWallpaperUpdate)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * categoryId first, then page, matching the service call. Both are Int, so argument order at
     * call sites matters.
     */
    override suspend fun getWallpapersByCategoryId(categoryId: Int, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getWallpapersByCategoryId(categoryId, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * The creator String is forwarded unchanged, with no check for empty or blank text.
     */
    override suspend fun getWallpapersByCreator(creator: String, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getWallpapersByCreator(creator, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * locality is passed as given, so normalising it before the call is the caller's job.
     */
    override suspend fun getWallpapersByLocality(locality: String, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getWallpapersByLocality(locality, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * tagId precedes page. An empty result list still arrives as Success with a non-null body.
     */
    override suspend fun getWallpapersByTagId(tagId: Int, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getWallpapersByTagId(tagId, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * The raw body for this colorId page is returned undecoded inside Success.
     */
    override suspend fun getWallpapersByColorId(colorId: Int, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getWallpapersByColorId(colorId, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * wallId is a String here but an Int in likeWallpaper and downloadWallpaper, the same split as
     * in the theme calls.
     */
    override suspend fun getWallpaper(wallId: String): NetworkResponse<ResponseBody> {
        return try {
            val response = api.getWallpaper(wallId)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * A like on a wallpaper returns the body unexamined. The caller judges from the code and body
     * whether the like took effect.
     */
    override suspend fun likeWallpaper(wallId: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.likeWallpaper(wallId)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * The wallpaper download body is handed over unread inside Success, and the receiver must
     * consume and close it.
     */
    override suspend fun downloadWallpaper(wallId: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.downloadWallpaper(wallId)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }

    /**
     * The search query and page reach the service unchanged. An empty query is not short-circuited
     * here.
     */
    override suspend fun searchWallpaper(query: String, page: Int): NetworkResponse<ResponseBody> {
        return try {
            val response = api.searchWallpaper(query, page)
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    NetworkResponse.Success<ResponseBody>(response.code(), body)
                } ?: NetworkResponse.Error(response.code(), "Empty response")
            } else {
                NetworkResponse.Error(response.code(), response.errorBody()?.string())
            }
        } catch (e: Exception) {
            NetworkResponse.Exception(e)
        }
    }
    /**
     * Neither helper uses the injected service, so both can be called through the class without an
     * instance.
     */
    companion object {
        /**
         * Runs a suspending call that builds its own [NetworkResponse]; an exception it throws
         * becomes [NetworkResponse.Exception].
         */
        suspend fun launch(block: suspend () -> NetworkResponse<ResponseBody>): NetworkResponse<ResponseBody> {
            // launch does not look at HTTP codes itself and keeps whatever the block returns. For
            // example, a block that returns Success for a 500 reply passes that through unchanged.
            return try {
                block()
            } catch (e: Exception) {
                NetworkResponse.Exception(e)
            }
        }

        /**
         * Executes a blocking API call and wraps the result in [NetworkResponse].
         *
         * Outcomes:
         * 1. Successful HTTP response with a body → [NetworkResponse.Success];
         *    without a body → [NetworkResponse.Error] with "Empty response".
         * 2. HTTP-level failure → [NetworkResponse.Error] with the code and the `errorBody` text.
         * 3. Exception during execution (network failure, serialization error, etc.) →
         *    [NetworkResponse.Exception] containing the throwable.
         *
         * @param apiCall lambda function that performs the actual `Response` API call.
         * @return a [NetworkResponse] representing the outcome of the call.
         */
        fun safeApiCall(
            apiCall: () -> Response<ResponseBody>
        ): NetworkResponse<ResponseBody> {
            // The sorting matches the overrides, but apiCall is not suspending. It runs
            // synchronously and blocks the calling thread until the call returns or throws.
            return try {
                val response = apiCall.invoke()
                if (response.isSuccessful) {
                    // The Success type argument is inferred from the return type here, where the
                    // overrides write it out. Both yield NetworkResponse.Success<ResponseBody>.
                    response.body()?.let { body ->
                        NetworkResponse.Success(response.code(), body)
                    } ?: NetworkResponse.Error(response.code(), "Empty response")
                } else {
                    // As in the overrides, a missing error body gives a null message. A failure
                    // while reading the error body is caught below.
                    NetworkResponse.Error(response.code(), response.errorBody()?.string())
                }
            } catch (e: Exception) {
                // Exceptions from apiCall itself and from reading the error body both end here as
                // NetworkResponse.Exception.
                NetworkResponse.Exception(e)
            }
        }
    }
}

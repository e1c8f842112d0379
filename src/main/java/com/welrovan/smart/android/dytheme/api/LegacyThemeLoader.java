/*
 * Syncs a theme catalog in two stages. First it fetches a master JSON, saves its launcher,
 * categories and sources sections through ThemeUtils, and keeps the sources that parse and are not
 * deleted. Then it fetches those sources one at a time, each request starting only after the
 * previous one reports back. Every theme object, tag and color goes into static collections that
 * all instances share. At the end it writes two timestamped JSON files to the external cache
 * directory and reports the counts to the listener. Network replies arrive on Retrofit callbacks,
 * parsing and file writes run on the IO executor, and each loop step runs on the main executor.
 */
package com.welrovan.smart.android.dytheme.api;

import android.content.Context;
import android.util.Log;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity;
import com.welrovan.smart.android.dytheme.utils.ExtensionsKt;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LegacyThemeLoader {
    /**
     * Static, so every instance from getInstance reads and writes the same collections;
     * handleResponse clears them before each source walk.
     */
    private static final Set<String> tags = new HashSet<>();
    private static final Set<String> colors = new HashSet<>();
    private static final Set<String> categories = new HashSet<>();
    private static final List<DyThemeEntity> themes = new ArrayList<>();
    private static final List<JSONObject> themesArr = new ArrayList<>();
    /**
     * Epoch millis of the last master fetch that returned a readable body; it starts at 0, so the
     * first call always passes the throttle.
     */
    private static long _lastTimeLoaded;


    /*
       Steps:
       1-> Get Master File
       2-> Get all json Lists from master file
       3-> For each source that is not deleted, load its themes and collect tags and colors
       4-> Write the collected data to the cache directory and finish
     */

    public static LegacyThemeLoader getInstance() {
        // A new object on every call; it holds no instance state, so all instances behave the
        // same.
        return new LegacyThemeLoader();
    }

    //Loading new collection theme
    public void loadThemes(final Context applicationContext, final IThemeSyncListener adapter) {
        // 60*60*1000 is 3,600,000 ms. For example, a call 30 minutes after a load gives 1,800,000
        // < 3,600,000 and returns without calling the listener.
        if (System.currentTimeMillis() - _lastTimeLoaded < 60 * 60 * 1000) { //1 hr interval
            return;
        }

        // This one client is passed down to every per-source request, so all of them share its
        // connection pool.
        final OkHttpClient client = new OkHttpClient.Builder()
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(IRequestService.BASE_URL)
                .client(client)
                .build();
        IRequestService requestService = retrofit.create(IRequestService.class);
        // A full URL passed through @Url replaces BASE_URL, so the base only satisfies Retrofit's
        // builder.
        requestService.loadUrl(IRequestService.URL).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        // A successful reply with no body throws NullPointerException here, which
                        // the catch reports through onError. The timestamp is set only after the
                        // body is read.
                        final String json = response.body().string();
                        _lastTimeLoaded = System.currentTimeMillis();
                        // The callback thread hands off at once; JSON parsing and file writing
                        // happen on the IO thread.
                        AppExecutors.INSTANCE.executeOnIoThread(() -> handleResponse(applicationContext, json, client, adapter));
                    } else {
                        adapter.onError("Error in loading data :" + response.errorBody().string());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    adapter.onError("Error in parsing data :" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                adapter.onError("Error in parsing data :" + t.getMessage());

            }
        });

    }


    /**
     * Runs on the IO thread. It persists part of the master file, builds the list of live sources,
     * resets the collections, and starts the source walk on the main thread.
     */
    private void handleResponse(final Context context, final String serverResponse, final OkHttpClient client, final IThemeSyncListener adapter) {
        try {
            if (serverResponse != null) {
                JSONObject response = new JSONObject(serverResponse);
                // Only the three named keys are copied, and toString(2) pretty-prints with an
                // indent of 2. org.json drops a key whose value is null, so a missing section is
                // simply absent. A failure here ends the sync without calling the listener.
                JSONObject _obj = new JSONObject();
                try {
                    _obj.put("launcher", response.optJSONObject("launcher"));
                    _obj.put("categories", response.optJSONArray("categories"));
                    _obj.put("sources", response.optJSONArray("sources"));
                    ThemeUtils.get().writeResponse(context, _obj.toString(2));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }


                final List<SourceEntity> sources = new ArrayList<>();
                if (response.has("sources")) {
                    try {
                        JSONArray sourceArr = response.optJSONArray("sources");
                        if (sourceArr != null) {
                            int length = sourceArr.length();
                            for (int i = 0; i < length; i++) {
                                try {
                                    // Each entry is parsed on its own, so one malformed source is
                                    // skipped and the rest still load.
                                    SourceEntity src = SourceEntity.fromJson(sourceArr.getJSONObject(i));
                                    if (!src.getDeleted()) //  check if source is deleted, then skip it
                                        sources.add(src);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                tags.clear();
                colors.clear();
                categories.clear();
                themesArr.clear();
                // The walk starts at index 0. With an empty source list, loopNext goes straight to
                // onResultThemes, which writes files with empty arrays.
                AppExecutors.INSTANCE.executeOnMainThread(() -> loopNext(context, client, sources, 0, adapter));


            } else {
                // With no response text, the output is written from whatever the static
                // collections already hold.
                onResultThemes(context, adapter);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            adapter.onError("Error while handling response:" + e.getMessage());

        }
    }

    /**
     * Callbacks chain the requests: each source's completion calls loopNext with the next index.
     * With three sources, indexes 0, 1 and 2 are fetched in turn, and index 3 reaches size and
     * writes the results.
     */
    private void loopNext(final Context context, final OkHttpClient client, final List<SourceEntity> sources, final int currentSource, final IThemeSyncListener adapter) {
        if (currentSource >= sources.size()) {
            onResultThemes(context, adapter);
            return;
        }
        SourceEntity sourceData = sources.get(currentSource);
        final String url = sourceData.getUrl();
        // Sources were already filtered by handleResponse, so this path advances by direct
        // recursion without a request.
        if (sourceData.getDeleted()) {
            Log.e("deleted", "URL:" + url);
            loopNext(context, client, sources, currentSource + 1, adapter);
            return;
        }

        loadThemesNext(context, client, sources, currentSource, new IOnResponseListener() {
            @Override
            public void onLoadingFinish(boolean processed) {
                // The success flag is ignored, so a failed or empty source still moves the walk
                // forward.
                loopNext(context, client, sources, currentSource + 1, adapter);
            }
        });
    }

    private void loadThemesNext(final Context context, final OkHttpClient client, final List<SourceEntity> sources, final int number, final IOnResponseListener callback) {
        final SourceEntity source = sources.get(number);
        final String url = source.getUrl();

        Log.e("loadThemesNext", "URL:" + url);
        final long requestStartTime = source.getLastUpdateTime();


        //Get domain URL from link

        String baseUrl;
        Retrofit retrofit;
        try {
            // getBaseUrl can throw StringIndexOutOfBoundsException, and Retrofit's baseUrl throws
            // IllegalArgumentException for a non-http(s) scheme. Both are caught below, so the
            // source counts as failed and the walk continues.
            baseUrl = getBaseUrl(url);

            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            callback.onLoadingFinish(false);
            return;
        }
        IRequestService requestService = retrofit.create(IRequestService.class);
        requestService.loadUrl(url).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    // A body that is not a JSON object makes the constructor throw; the catch then
                    // reports failure, so the walk never stalls on bad data.
                    if (response.isSuccessful() && response.body() != null) {
                        final JSONObject json = new JSONObject(response.body().string());
                        // On this path, insertOrUpdateThemes is responsible for calling the
                        // callback.
                        insertOrUpdateThemes(context, json, source, callback);

                    } else {
                        callback.onLoadingFinish(false);

                    }
                } catch (Exception e) {
                    callback.onLoadingFinish(false);

                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onLoadingFinish(false);
            }

        });
    }


    /**
     * Tags and colors go into static sets, so duplicates across themes and sources collapse.
     * Themes are appended to a static list with no de-duplication. These collections are
     * cleared at the start of each sync before any source is walked.
     */
    private void insertOrUpdateThemes(Context context, final JSONObject json, final SourceEntity source, final IOnResponseListener callback) {

        // Parsing runs on the IO thread. The callback is always posted to the main thread, so
        // every loop step after a request resumes there.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {

            JSONArray jsonThemes = json.optJSONArray("themes");
            if (jsonThemes != null) {
                int size = jsonThemes.length();
                for (int i = 0; i < size; i++) {
                    try {
                        // A themes entry that is not an object throws here and is skipped; the
                        // following entries still load.
                        JSONObject jsonTheme = jsonThemes.getJSONObject(i);

                        //---Store Colors and Label------
                        JSONArray labelArr = jsonTheme.optJSONArray("tags");
                        if (labelArr != null)
                            tags.addAll(ExtensionsKt.toList(labelArr));

                        JSONArray colorArr = jsonTheme.optJSONArray("colors");
                        if (colorArr != null)
                            colors.addAll(ExtensionsKt.toList(colorArr));

                        // The whole theme object is kept unchanged for the theme_ output file.
                        themesArr.add(jsonTheme);
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }

                //Back to Main thread------

                AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onLoadingFinish(true));


            } else {
                // A source without a "themes" array reports false but still advances the walk.
                AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onLoadingFinish(false));
            }

        });

    }


    private static String getBaseUrl(String link) {
        try {
            URL url = new URL(link);
            return url.getProtocol() + "://" + url.getAuthority() + "/";
        } catch (MalformedURLException ignored) {
        }

        // This fallback runs only for links java.net.URL rejects. It needs "://" in the link,
        // otherwise substring gets -1 and throws. Its result ends with a trailing slash.
        int p = link.indexOf("://");
        String protocol = link.substring(0, p);
        String noProto = link.substring(p + 3);
        int firstSlash = noProto.indexOf('/');
        String domain = firstSlash != -1 ? noProto.substring(0, firstSlash) : noProto;
        return protocol + "://" + domain + "/";
    }

    /**
     * Runs on the IO thread and writes two new files per run. Their names carry the current
     * millis, so earlier files are never overwritten.
     */
    private void onResultThemes(Context context, final IThemeSyncListener adapter) {

        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {

                // Each array is filled from a HashSet, so the order of its elements is unspecified
                // and can change between runs.
                JSONObject colorLabelObj = new JSONObject();
                JSONArray sourceArr = new JSONArray();
                for (String md : categories) {
                    sourceArr.put(md);
                }

                colorLabelObj.put("categories", sourceArr);
                sourceArr = new JSONArray();
                for (String md : tags) {
                    sourceArr.put(md);
                }
                colorLabelObj.put("tags", sourceArr);
                sourceArr = new JSONArray();
                for (String md : colors) {
                    sourceArr.put(md);
                }
                colorLabelObj.put("colors", sourceArr);

                // currentTimeMillis is read separately for each file, so the output_ and theme_
                // names may carry different stamps.
                File file = new File(context.getExternalCacheDir(), "output_" + System.currentTimeMillis() + ".json");

                ThemeUtils.get().writeToFile(file, colorLabelObj.toString(2));


                JSONObject jthemes = new JSONObject();
                JSONArray themeArr = new JSONArray();

                for (JSONObject jo : themesArr) {
                    themeArr.put(jo);
                }
                jthemes.put("themes", themeArr);


                file = new File(context.getExternalCacheDir(), "theme_" + System.currentTimeMillis() + ".json");

                ThemeUtils.get().writeToFile(file, jthemes.toString(2));


                // onSuccess is always delivered on the main thread.
                AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The counts are read from the static collections after the files are
                        // written, so they cover every source collected in this sync.
                        adapter.onSuccess(themesArr.size(), categories.size(), tags.size(), colors.size());
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
                AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.onError("Error at last ," + e.getMessage());
                    }
                });
            }
        });

    }

    /**
     * Throws JSONException when the text is not a JSON array or an element cannot be read as a
     * string.
     */
    private List<String> json2List(String arrJson) throws JSONException {
        JSONArray jsonArray = new JSONArray(arrJson);
        int len = jsonArray.length();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    /**
     * onSuccess receives, in order, the theme count, the categories set size, the tags set size
     * and the colors set size. onError can arrive on the Retrofit callback thread, the IO thread
     * or the main thread, depending on where the failure occurs.
     */
    public interface IThemeSyncListener {
        void onSuccess(int count, int categories, int labels, int colors);

        void onError(String error);
    }


    /**
     * The flag tells whether a source yielded a themes array; loopNext advances either way.
     */
    interface IOnResponseListener {
        void onLoadingFinish(boolean success);
    }
}

/*
 * Builds the search settings screen. Its rows open multi-choice dialogs, the hide-apps fragment or
 * a reset prompt, and two checkboxes mirror keyboard options held in SearchSettings. onViewCreated
 * wires every row to onClick and seeds the checkboxes through setCheck, so onCheckedChanged only
 * sees user changes. Engine and provider choices are stored as booleans keyed prefix + "enable-" +
 * name in the default preferences. getItems reads these keys to pre-tick a dialog, and
 * showActionDialog writes each toggle straight back.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.provider.SearchProvider;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends BaseSettingFragment
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  private static final int REQUEST_VERIFY_LOCK = 18;
  /**
   * The order must match R.array.search_engines, because showActionDialog maps dialog position i
   * to items.get(i) to build the key; for example, position 1 writes "searchenable-Bing".
   */
  public static List<String> searchEngines =
      Arrays.asList(
          "CMM Search", "Bing", "DuckDuckGo", "Google", "Qwant", "StartPage", "Wikipedia", "Yahoo",
          "PlayStore");

  public SearchFragment() {}

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Setting the title here reapplies it each time the fragment resumes, not only when it is
    // first shown.
    if (getActivity() != null) getActivity().setTitle(R.string.setting_title_search);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    view.findViewById(R.id.lin_search_search_name).setOnClickListener(this);
    view.findViewById(R.id.lin_search_search_provider).setOnClickListener(this);
    view.findViewById(R.id.lin_search_showhistory_excludeapps).setOnClickListener(this);
    view.findViewById(R.id.lin_search_showhistory_excludeapps_reset).setOnClickListener(this);
    view.findViewById(R.id.lin_search_showhistory_keyboard).setOnClickListener(this);
    view.findViewById(R.id.lin_search_showhistory_keyboardfix).setOnClickListener(this);

    // getView() is already set by the time onViewCreated runs, so setCheck can find both
    // checkboxes here.
    setCheck(R.id.cb_search_keyboard, SearchSettings.get().displayKeyboardOnStart());
    setCheck(R.id.cb_search_keyboardfix, SearchSettings.get().isEnabledKeyboardWorkaround());
  }

  @Override
  public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    int id = buttonView.getId();
    if (id == R.id.cb_search_keyboard) {
      SearchSettings.get().setDisplayKeyboardOnStart(isChecked);
    } else if (id == R.id.cb_search_keyboardfix) {
      SearchSettings.get().setIsEnabledKeyboardWorkaround(isChecked);
    } else {
      return;
    }
    // Marks the launcher's search for reload after a keyboard option changes.
    Launcher.mShouldReloadSearch = true;
  }

  public void showFragment() {
    // HideAppsFragment is added on top of this fragment instead of replacing it, and is recorded
    // under back-stack name "tag_search", so Back pops it and returns here; the "tag_hideapps" tag
    // lets SettingsActivity find it.
    if (getActivity() != null)
      getActivity()
          .getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.content_settings, HideAppsFragment.getInstance(true), "tag_hideapps")
          .addToBackStack("tag_search")
          .commit();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.lin_search_showhistory_excludeapps) {
      showFragment();
    } else if (v.getId() == R.id.lin_search_showhistory_excludeapps_reset) {
      // Only the positive button acts; cancel has a null listener, so it just dismisses.
      new android.app.AlertDialog.Builder(getActivity())
          .setTitle(R.string.reset_excluded_apps_name)
          .setMessage(R.string.reset_excluded_apps_warn)
          .setPositiveButton(
              "Yes",
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  SearchSettings.get().excludeAppInSearch(getActivity(), new ArrayList<String>());
                }
              })
          .setNegativeButton(android.R.string.cancel, null)
          .create()
          .show();
    } else if (v.getId() == R.id.lin_search_search_name) {
      // Engines use the prefix "search", giving keys like "searchenable-Google"; unset keys
      // default to membership in SearchProvider._defaultsEnabled.
      showActionDialog(
          (LinearLayout) v,
          R.array.search_engines,
          "search",
          searchEngines,
          getItems(searchEngines, false, "search"));
    } else if (v.getId() == R.id.lin_search_search_provider) {
      // Providers use an empty prefix, giving keys like "enable-" + name, and unset keys default
      // to true.
      showActionDialog(
          (LinearLayout) v,
          R.array.search_providers,
          "",
          DataHandler.PROVIDER_NAMES,
          getItems(DataHandler.PROVIDER_NAMES, true, ""));
    } else if (v instanceof LinearLayout) {
      // Any other row toggles its CheckBox when that is the row's second of exactly two children;
      // the toggle fires onCheckedChanged, which saves the value.
      LinearLayout linearLayout = (LinearLayout) v;

      if (linearLayout.getChildCount() == 2) {
        View cb = linearLayout.getChildAt(1);
        if (cb instanceof CheckBox) {
          ((CheckBox) cb).toggle();
        }
      }
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // A successful REQUEST_VERIFY_LOCK result opens the hide-apps fragment; other request codes
      // are ignored here.
      case REQUEST_VERIFY_LOCK:
        if (Activity.RESULT_OK == resultCode) {
          showFragment();
        }
        break;
    }
  }

  /**
   * Returns one checked flag per item, in list order, for setMultiChoiceItems. With a non-empty
   * prefix the defaults argument is ignored and membership in _defaultsEnabled is used; for
   * example, pre "search" and dp "Bing" reads "searchenable-Bing".
   */
  public boolean[] getItems(List<String> items, boolean defaults, String pre) {
    boolean[] checkedItems = new boolean[items.size()];
    int i = 0;
    SharedPreferences preferences = SearchSettings.get().getDefaultPreferences();
    for (String dp : items) {
      checkedItems[i] =
          preferences.getBoolean(
              pre + "enable-" + dp, pre.isEmpty() ? defaults : SearchProvider._defaultsEnabled.contains(dp));
      i++;
    }

    return checkedItems;
  }

  public void setCheck(int id, boolean defaultEnabled) {
    // Does nothing before the fragment is attached and has a view, or when the id is not in the
    // layout.
    if (getActivity() == null || getView() == null) {
      return;
    }
    final CheckBox cb = getView().findViewById(id);

    if (cb == null) {
      return;
    }

    // The listener is detached while the stored state is applied, so seeding does not write the
    // setting back or raise mShouldReloadSearch.
    cb.setOnCheckedChangeListener(null);
    cb.setChecked(defaultEnabled);
    cb.setOnCheckedChangeListener(this);
  }

  /**
   * The checkedItems array is the one built by getItems, so the dialog opens with the stored state
   * and position i lines up with items.get(i).
   */
  private void showActionDialog(
      final LinearLayout linearLayout,
      int arrId,
      final String pre,
      final List<String> items,
      final boolean[] checkedItems) {
    // One editor serves the whole dialog, and every toggle is committed synchronously at once, so
    // closing with OK saves nothing extra.
    final SharedPreferences.Editor preferences =
        SearchSettings.get().getDefaultPreferencesEditor();
    new android.app.AlertDialog.Builder(getActivity())
        .setTitle(R.string.title_gesture_action)
        .setMultiChoiceItems(
            arrId,
            checkedItems,
            (di, i, isChecked) ->
                preferences
                    .putBoolean(
                        pre + "enable-" + items.get(i), isChecked)
                    .commit())
        .setNegativeButton(android.R.string.ok, null)
        .create()
        .show();
  }
}

/*
 * Fills in the selector rows of the advanced settings list for cache size, screen count, player
 * and playback speed. For each row it loads an option array from resources and shows the saved
 * value. It also registers a callback that updates the row text and saves the choice. The screen
 * count, player and speed callbacks also push the choice into the BJCastSdk configuration. Models
 * outside these four are passed to the superclass hook only.
 */
package com.ixtavik.bjcast.activity;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.ixtavik.bjcast.view.listitem.BaseListItem;
import com.ixtavik.bjcast.view.listitem.impl.SelectorListItem;
import com.ixtavik.bjcast.view.listitem.model.ListItemModel;
import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.cbox.util.Log;

public class AdvanceActivity extends ListItemActivity {

    @Override
    protected void beforeAddItem(BaseListItem listItem, ListItemModel model) {
        // The superclass handling runs first for every model; this method then adds the selector
        // wiring for the four models it knows.
        super.beforeAddItem(listItem, model);

        SharedPreferenceHelper sph = SharedPreferenceHelper.getInstance();
        switch (model){
            case Cache: {
                SelectorListItem selector;
                // convertSelector returns null when the model's type is not Selector, and the
                // whole block is then skipped.
                selector = convertSelector(listItem, model.getType());
                if (selector != null) {
                    final String[] options = getResources().getStringArray(R.array.size_cache);
                    selector.setSelectorAttr(getResources().getString(model.getTxtId()), options, index -> {
                        selector.setValueText(options[index]);
                        // Cache size is stored as the option index in string form, not the option
                        // text; the getCacheSize() read below parses it back as an index.
                        sph.setCacheSize(String.valueOf(index));

                    });
                    // The stored string must parse to an index inside the size_cache array, or the
                    // parse or the lookup throws.
                    selector.setValueText(options[Integer.parseInt(sph.getCacheSize())]);
                }
                break;
            }
            case ScreenCount: {
                SelectorListItem selector;
                selector = convertSelector(listItem, model.getType());
                if (selector != null) {
                    final String[] options = getResources().getStringArray(R.array.screen_count);
                    selector.setSelectorAttr(getResources().getString(model.getTxtId()), options, index -> {
                        selector.setValueText(options[index]);
                        // Unlike the cache row, screen count stores the option's numeric value, so
                        // each screen_count entry must be an integer string; for example an option
                        // "4" saves 4.
                        sph.setScreenCount(Integer.parseInt(options[index]));
                        // The same value goes to the live SDK configuration, so the preference and
                        // the SDK stay in step.
                        BJCastSdk.getInstance().getConfigurations().setScreenCount(Integer.parseInt(options[index]));
                    });
                    // The count is shown as its number, not looked up by index, so a stored value
                    // that is not in the array still displays.
                    selector.setValueText("" + sph.getScreenCount());
                }
                break;
            }
            case Player: {
                SelectorListItem selector;
                selector = convertSelector(listItem, model.getType());
                if (selector != null) {
                    final String[] options = getResources().getStringArray(R.array.player_set);
                    selector.setSelectorAttr(getResources().getString(model.getTxtId()), options, index -> {
                        selector.setValueText(options[index]);
                        Log.d("player", "onSelected: " + index);
                        // The player choice is stored as the option index, and that same index is
                        // handed to the SDK.
                        sph.setPlayer(index);
                        BJCastSdk.getInstance().getConfigurations().setPlayer(index);
                    });
                    // getPlayer() must return an index within the player_set array.
                    selector.setValueText(options[sph.getPlayer()]);
                }
                break;
            }
            case Player_Speed: {
                SelectorListItem selector;
                selector = convertSelector(listItem, model.getType());
                if (selector != null) {
                    final String[] options = getResources().getStringArray(R.array.player_speed);
                    selector.setSelectorAttr(getResources().getString(model.getTxtId()), options, index -> {
                        selector.setValueText(options[index]);
                        // Only the index is saved; the speed factor is derived from it below.
                        sph.setPlayerSpeed(index);
                        // Index 0 maps to 1.0x, 1 to 1.25x, 2 to 1.5x and 3 to 2.0x; any other
                        // index falls to the else branch and gives 1.0x.
                        if (index == 1){
                            BJCastSdk.getInstance().getConfigurations().setPlayer_speed(1.25f);
                        } else if (index == 2) {
                            BJCastSdk.getInstance().getConfigurations().setPlayer_speed(1.5f);
                        } else if (index == 3) {
                            BJCastSdk.getInstance().getConfigurations().setPlayer_speed(2.0f);
                        } else {
                            BJCastSdk.getInstance().getConfigurations().setPlayer_speed(1.0f);
                        }
                    });
                    // The stored speed index must lie within the player_speed array.
                    selector.setValueText(options[sph.getPlayerSpeed()]);
                }
                break;
            }
            default:
                break;
        }
    }
}

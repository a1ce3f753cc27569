/*
 * Shows a single-choice list of tile contents for one screen position and reports the pick to the
 * hosting activity. newInstance writes both content sets into the caller's position Bundle as
 * ordinal lists. onCreateDialog rebuilds them as EnumSets and gives them to an adapter that styles
 * selected entries with each tile's colours. onClick hands the same argument Bundle and the chosen
 * content back, so the activity learns which position the choice belongs to.
 */
package com.bosch.ebike.app.ui.myebike;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.system.CustomScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class CustomScreenTileSelectionDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Built in onCreateDialog. onClick reads the clicked content from it by list index.
     */
    private ListAdapter adapter;

    public interface OnTileSelectedListener {

        void onTileSelected(Bundle tilePosArgs, CustomScreen.TileContent profile);

    }

    public static CustomScreenTileSelectionDialog newInstance(
            Bundle tilePosArgs,
            Collection<CustomScreen.TileContent> disabledItems,
            Collection<CustomScreen.TileContent> selectedItems) {

        CustomScreenTileSelectionDialog dialog = new CustomScreenTileSelectionDialog();
        // Writes into the caller's Bundle itself rather than a new one, so any position keys
        // already in it travel with the dialog and come back in onClick.
        putOrdinals(tilePosArgs, "items", disabledItems);
        putOrdinals(tilePosArgs, "selected_items", selectedItems);
        dialog.setArguments(tilePosArgs);

        return dialog;
    }

    /**
     * Stores enums as integer lists, which a Bundle can hold; for example, contents at ordinals 0
     * and 3 become [0, 3].
     */
    private static <T extends Enum<T>> void putOrdinals(
            Bundle bundle, String key, Collection<T> items) {

        ArrayList<Integer> values = new ArrayList<>();
        for (T item : items) {
            values.add(item.ordinal());
        }
        bundle.putIntegerArrayList(key, values);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // newInstance always writes both keys. The list shows every content in the "items" set,
        // while "selected_items" only decides how each row is styled.
        EnumSet<CustomScreen.TileContent> items =
                getEnumSet(args, "items",
                        CustomScreen.TileContent.class, CustomScreen.TileContent.values());
        EnumSet<CustomScreen.TileContent> selectedItems =
                getEnumSet(args, "selected_items",
                        CustomScreen.TileContent.class, CustomScreen.TileContent.values());
        adapter = new TileSelectionAdapter(getActivity(), items, selectedItems);
        return new AlertDialog.Builder( getActivity() )
                .setAdapter( adapter, this )
                .setTitle( R.string.ebike_custom_screens_select_tile_dialog_title )
                .create();
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        // If the host activity does not implement the listener, the click is ignored.
        if( getActivity() instanceof OnTileSelectedListener ) {
            ((OnTileSelectedListener)getActivity()).onTileSelected(
                    getArguments(), (CustomScreen.TileContent)adapter.getItem( which ) );
        }
    }

    private static <T extends Enum<T>> EnumSet<T> getEnumSet(
            Bundle bundle, String key, Class<T> enumClass, T[] values) {

        // EnumSet keeps enum declaration order and drops repeats. The list therefore follows
        // ordinal order whatever order newInstance received, and a repeated ordinal appears once.
        EnumSet<T> result = EnumSet.noneOf( enumClass );
        ArrayList<Integer> ordinals = bundle.getIntegerArrayList( key );
        for( int ordinal : ordinals ) {
            // Each stored ordinal indexes the values array, so it must be below its length.
            result.add( values[ ordinal ] );
        }
        return result;
    }

    private static class TileSelectionAdapter
            extends ArrayAdapter<CustomScreen.TileContent> {

        private Set<CustomScreen.TileContent> selectedItems;

        private TileSelectionAdapter(
                Context context,
                Collection<CustomScreen.TileContent> disabledItems,
                Set<CustomScreen.TileContent> selectedItems ) {

            // Copies the set into a list because ArrayAdapter addresses items by position.
            super( context, R.layout.custom_screen_tile_selection_item, new ArrayList<>( disabledItems ) );
            this.selectedItems = selectedItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its child views cached in a holder. A recycled row reuses
            // the holder stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.custom_screen_tile_selection_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.tile_icon);
                holder.title = (TextView) convertView.findViewById(R.id.tile_title);
                holder.iconBackground = convertView.findViewById(R.id.tile_icon_background);
                holder.selectedIndicator = convertView.findViewById(R.id.tile_selected_indicator);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            CustomScreen.TileContent item = getItem(position);

            holder.title.setText(TileResources.getTitleRes(item));
            holder.icon.setImageResource(TileResources.getIconRes(item));

            int tintColor;
            int backgroundColor;

            // Both branches set the tint, the background and the indicator visibility, because a
            // recycled row may still carry the other state.
            if (selectedItems.contains(item)) {
                tintColor = TileResources.getTintColorRes(item);
                backgroundColor = TileResources.getBackgroundColorRes(item);
                holder.selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                // Unselected rows get a disabled text tint and a transparent background, with no
                // per-tile colours.
                tintColor = R.color.DarkTextDisabled;
                backgroundColor = android.R.color.transparent;
                holder.selectedIndicator.setVisibility(View.GONE);
            }
            // The tint resource id is resolved to a colour first and then wrapped in a
            // single-state list.
            ImageViewCompat.setImageTintList(
                    holder.icon, ColorStateList.valueOf(
                            ContextCompat.getColor(getContext(), tintColor)));
            holder.icon.setBackgroundResource(backgroundColor);
            holder.iconBackground.setBackgroundColor(
                    ContextCompat.getColor(getContext(), backgroundColor)
            );

            return convertView;
        }

        private static class ViewHolder {
            ImageView icon;
            TextView title;
            View iconBackground;
            View selectedIndicator;
        }
    }
}

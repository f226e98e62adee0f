/*
 * List adapter that shows black/white list entries, one row per item. Each row shows the entry's
 * name, or its number when the name is empty, above the number itself.
 */
package com.lanlera.callblocker.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.db.model.BaseListItem;
import com.lanlera.callblocker.db.model.BlackWhiteListModel;
import com.lanlera.callblocker.helper.BlockManager;

import java.util.List;

public class BlackWhiteListAdapter extends BaseAdapter {
    private Context context;
    private List<BlackWhiteListModel> items;

    /**
     * The list is kept by reference rather than copied, so changes made to it elsewhere show up
     * after `notifyDataSetChanged`.
     */
    public BlackWhiteListAdapter(Context context, List<BlackWhiteListModel> list, Activity activity) {
        this.context = context;
        this.items = list;
        BlockManager.getInstance(context);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so it does not follow an entry when the list is
        // reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ListItemHolder listItemHolder;
        // A row is inflated only when no recycled view is offered. The holder stored as its tag
        // lets reused rows skip the `findViewById` lookups.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.black_white_list_adapter, null);
            listItemHolder = new ListItemHolder();
            listItemHolder.nameText = view.findViewById(R.id.text_name);
            listItemHolder.addressText = view.findViewById(R.id.text_address);
            view.setTag(listItemHolder);
        } else {
            listItemHolder = (ListItemHolder) view.getTag();
        }
        BaseListItem baseListItem = this.items.get(i);
        // `TextUtils.isEmpty` treats null and "" alike, so a missing name falls back to the
        // number, which then appears on both lines of the row.
        if (!TextUtils.isEmpty(baseListItem.getName())) {
            listItemHolder.nameText.setText(baseListItem.getName());
        } else {
            listItemHolder.nameText.setText(baseListItem.getNumber());
        }
        baseListItem.getNumber().equals("-1");
        listItemHolder.addressText.setText(baseListItem.getNumber());
        return view;
    }

    private class ListItemHolder {
        TextView addressText;
        TextView nameText;

        private ListItemHolder() {
        }
    }
}

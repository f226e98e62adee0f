/*
 * List adapter for picking contacts. Each row shows the contact's name (or number), its number,
 * and a checkbox tagged with the contact id. The constructor builds `letterIndex`, mapping each
 * initial to the first position that has it, and `getView` shows the letter header only on that
 * row. When the list is ordered by initial, this gives one header per alphabetical section.
 */
package com.lanlera.callblocker.ui.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.db.model.Contact;

import java.util.HashMap;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {
    private List<Contact> contacts;
    private Context context;
    /**
     * Filled once in the constructor from the list as it was then.
     */
    private HashMap<Character, Integer> letterIndex = new HashMap<>();

    public ContactsAdapter(Context context, List<Contact> list) {
        this.context = context;
        this.contacts = list;
        buildLetterIndex();
    }

    // Remembers the first position of each initial letter.
    private void buildLetterIndex() {
        // Contacts whose initial is 0 get no entry, and a repeated initial keeps its first
        // position. For example, initials A, A, B give A→0 and B→2.
        int i = 0;
        while (i < this.contacts.size()) {
            char initial = this.contacts.get(i).getInitial();
            if (!(initial == 0 || this.letterIndex.containsKey(initial))) {
                this.letterIndex.put(initial, i);
            }
            i++;
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty here, so the view shows no rows.
        if (this.contacts == null) {
            return 0;
        }
        return this.contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return this.contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            ContactViewHolder holder;
            if (view == null) {
                holder = new ContactViewHolder();
                view = LayoutInflater.from(this.context).inflate(R.layout.add_from_contacts_adapter, viewGroup, false);
                holder.checkBox = view.findViewById(R.id.checked_add);
                holder.letterText = view.findViewById(R.id.contacts_alphabet);
                holder.addressText = view.findViewById(R.id.text_contacts_address);
                holder.nameText = view.findViewById(R.id.text_contacts_name);
                view.setTag(holder);
            } else {
                holder = (ContactViewHolder) view.getTag();
            }
            Contact contact = this.contacts.get(i);
            holder.addressText.setText(contact.getNumber());
            holder.nameText.setText(contact.getName() == null ? null : contact.getName().trim());
            // The checkbox carries the contact id as a `Long` tag, so code holding the checkbox
            // can tell which contact it belongs to.
            holder.checkBox.setTag(Long.valueOf(contact.getId()));
            // Hidden on every bind because a recycled row may still show the header from its
            // earlier position.
            holder.letterText.setVisibility(View.INVISIBLE);
            // This sets the final name text: the untrimmed name when it is non-empty, otherwise
            // the number.
            if (!TextUtils.isEmpty(contact.getName())) {
                holder.nameText.setText(contact.getName());
            } else {
                holder.nameText.setText(contact.getNumber());
            }
            try {
                // The letter header is shown only on the first contact of each initial.
                char initial = contact.getInitial();
                // An initial missing from `letterIndex` makes `get` return null, and unboxing it
                // for the comparison throws. The inner catch then leaves the header hidden while
                // the rest of the row stays filled.
                if (!TextUtils.isEmpty(String.valueOf(initial)) && initial != '\0'
                        && this.letterIndex.get(initial) == i) {
                    holder.letterText.setVisibility(View.VISIBLE);
                    holder.letterText.setText("" + initial);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private class ContactViewHolder {
        TextView addressText;
        CheckBox checkBox;
        TextView letterText;
        TextView nameText;

        private ContactViewHolder() {
        }
    }
}

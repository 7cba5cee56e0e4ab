// Stand-in for BaseRecipientAdapter of the com.android.ex.chips library (a fork no registry
// serves): the drop-down of contacts' e-mail addresses whose name or address contains the typed
// text.
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library's adapter, which asks the contacts provider's filter URI for a limited number
 * of matches, each filter pass here runs doQuery to read every e-mail row, then keeps all rows
 * whose name or address contains the trimmed, lower-cased typed text, with no cap on the count.
 * publishResults then swaps in that list, and getCount, getItem and getView read from it.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    public static final int QUERY_TYPE_EMAIL = 0;

    private final Context context;
    private List<RecipientEntry> entries = new ArrayList<RecipientEntry>();

    // Only e-mail queries exist, so the type is not kept.
    public BaseRecipientAdapter(int queryType, Context context) {
        this.context = context;
    }

    /**
     * Reads every e-mail address of the phone's contacts, ordered by contact name. A contact
     * without a name is shown by its address.
     */
    public List<RecipientEntry> doQuery() {
        List<RecipientEntry> result = new ArrayList<RecipientEntry>();
        Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI,
                new String[] {ContactsContract.Contacts.DISPLAY_NAME, Email.ADDRESS,
                        Email.CONTACT_ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                null, null, ContactsContract.Contacts.DISPLAY_NAME);
        // The resolver gives null when no contacts provider answers.
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                String address = cursor.getString(1);
                String name = cursor.getString(0);
                String photo = cursor.getString(3);
                result.add(new RecipientEntry(name != null ? name : address, address,
                        cursor.getLong(2), photo != null ? Uri.parse(photo) : null));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2,
                    parent, false);
        }
        RecipientEntry entry = entries.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getDestination());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RecipientEntry> matches = new ArrayList<RecipientEntry>();
                if (constraint != null) {
                    String typed = constraint.toString().trim().toLowerCase(Locale.ROOT);
                    for (RecipientEntry entry : doQuery()) {
                        if (entry.getDisplayName().toLowerCase(Locale.ROOT).contains(typed)
                                || entry.getDestination().toLowerCase(Locale.ROOT).contains(typed)) {
                            matches.add(entry);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = (List<RecipientEntry>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}

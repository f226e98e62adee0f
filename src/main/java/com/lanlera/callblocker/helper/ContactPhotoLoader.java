/*
 * Loads contact photos for phone numbers on worker threads with a soft-reference cache, in the
 * same way as the name loader: a cached bitmap is returned at once, otherwise null is returned and
 * the result later reaches the callback through a Handler.
 */
package com.lanlera.callblocker.helper;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.lanlera.callblocker.ui.activity.CallLogAdapter;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class ContactPhotoLoader {
    private ConcurrentHashMap<String, SoftReference<Bitmap>> cache;
    private Context context;

    public interface PhotoCallback {
        void onPhotoLoaded(Bitmap bitmap, String number);
    }

    public ContactPhotoLoader(Context context) {
        this.context = context;
        this.cache = new ConcurrentHashMap<>();
    }

    /**
     * Matches the number through the contacts phone filter, takes the first row's contact_id, and
     * decodes that contact's photo stream. It returns null when nothing matches or an Exception is
     * thrown, and closes the cursor on every path.
     */
    public Bitmap queryPhoto(String number) {
        Cursor cursor = null;
        Bitmap bitmap = null;
        try {
            // Uri.encode escapes characters such as '+' or '#' so the number stays one path
            // segment.
            cursor = this.context.getContentResolver().query(Uri.parse("content://com.android.contacts/data/phones/filter/" + Uri.encode(number)), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                bitmap = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(this.context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(cursor.getColumnIndex("contact_id")))));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return bitmap;
    }

    public Bitmap loadPhoto(final String number, final PhotoCallback callback) {
        // A lookup that found no photo caches a reference to null, which reads back as null here,
        // so numbers without a photo are queried again on each call.
        if (this.cache.containsKey(number)) {
            Bitmap bitmap = this.cache.get(number).get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                callback.onPhotoLoaded((Bitmap) msg.obj, number);
            }
        };
        // With the flag set no thread starts, and the callback is never called for this request.
        if (CallLogAdapter.sEnabled) {
            return null;
        }
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = ContactPhotoLoader.this.queryPhoto(number);
                ContactPhotoLoader.this.cache.put(number, new SoftReference<>(bitmap));
                Message message = handler.obtainMessage(0, bitmap);
                handler.sendMessage(message);
            }
        }.start();
        return null;
    }
}

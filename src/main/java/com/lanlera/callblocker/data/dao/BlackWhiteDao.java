package com.lanlera.callblocker.data.dao;

import android.content.Context;
import android.database.Cursor;

import com.lanlera.callblocker.db.model.BlackWhiteListModel;

import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written.
public class BlackWhiteDao {
    private static BlackWhiteDao instance;

    public static synchronized BlackWhiteDao getInstance(Context context) {
        if (instance == null) instance = new BlackWhiteDao();
        return instance;
    }

    public int getNumberType(String number) { return -1; }
    public int countByType(int type) { return 0; }
    public int count() { return 0; }
    public int delete(String number) { return 0; }
    public long insertEntry(long rowId, String number, int type, String name) { return -1; }
    public long insert(String name, String number, int type) { return -1; }
    public String findName(String number) { return null; }
    public List<BlackWhiteListModel> queryList(int type) { return new ArrayList<>(); }
    public Cursor queryByType(int type) { return null; }
    public void beginTransaction() { }
    public void setTransactionSuccessful() { }
    public void endTransaction() { }
}

package com.lanlera.callblocker.data.dao;

import android.content.Context;

import com.lanlera.callblocker.db.model.CallRecord;

import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written.
public class CallLogDao {
    private static CallLogDao instance;

    public static synchronized CallLogDao getInstance(Context context) {
        if (instance == null) instance = new CallLogDao();
        return instance;
    }

    public long insert(CallRecord record) { return -1; }
    public List<CallRecord> queryAll() { return new ArrayList<>(); }
    public int count() { return 0; }
    public int countByKind(int state) { return 0; }
    public int countByType(int state, long id) { return 0; }
    public int countSince(long id) { return 0; }
}

package com.lanlera.backup;

import com.lanlera.calllog.BaseCallActivity;

// SKELETON: to be written.
public class MyFileManager extends BaseCallActivity {
}

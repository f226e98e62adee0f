/*
 * Mutable, serializable record holding the id, name, phone number and integer type shared by list
 * entries, call records and contacts; the fields are protected so subclasses and same-package code
 * set them directly.
 */
package com.lanlera.callblocker.db.model;

import java.io.Serializable;

public class BaseListItem implements Serializable {
    protected long id;
    protected String name;
    protected String number;
    protected int type;

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }
}

/*
 * Plain holder for an account's id, version, name and number; each setter stores its value
 * unchanged, with no checks.
 */
package com.galmetia.model;

public class Account {
    private int id;
    private int version;
    private String name;
    private String number;

    public void setVersion(int version) {
        this.version = version;
    }
    public int getVersion() {
        return version;
    }

    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    public void setNumber(String number) {
        this.number = number;
    }
    public String getNumber() {
        return number;
    }
}

/*
 * A contact's name and its numbers, each number with its type in a MultipleContactInfo. The list
 * stays null until setList is called.
 */
package com.apps.just4laughs.models;

import java.util.ArrayList;

public class Contacts {
    private String contactId;
    private String name;
    private ArrayList<MultipleContactInfo> list;

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<MultipleContactInfo> getList() {
        return list;
    }

    public void setList(ArrayList<MultipleContactInfo> list) {
        this.list = list;
    }
}

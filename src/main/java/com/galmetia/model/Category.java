package com.galmetia.model;

import java.io.Serializable;

/**
 * Serializable so it can be passed whole, which needs its colour to be Serializable too. The
 * no-argument constructor leaves id at 0.
 */
public class Category implements Serializable {
    private int id = 0;
    private String name;
    private String description;
    private com.galmetia.model.CategoryColour colour;
    private int sortOrder;

    public Category() {

    }
    public Category(int id, String name, String description, int sortOrder) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.sortOrder = sortOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setColour(CategoryColour colour) {
        this.colour = colour;
    }

    public com.galmetia.model.CategoryColour getColour() {
        return colour;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return this.id;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}

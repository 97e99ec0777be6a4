/*
 * Serializable holder for a category's id, name, type, colour and favorite value. The id has no
 * setter, so it stays 0 unless the four-argument constructor is used. Neither constructor sets the
 * colour; setColour must be called before Statement or Transaction read colour values.
 */
package com.galmetia.model;

import java.io.Serializable;

public class Category implements Serializable {
    private int id = 0;
    private String name;
    private String type;
    private CategoryColour colour;
    /**
     * Stored as the int passed in; this class gives it no meaning.
     */
    private int favorite;

    public Category() {

    }
    public Category(int id, String name, String type, int favorite) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.favorite = favorite;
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

    public CategoryColour getColour() {
        return colour;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return this.id;
    }

    public int getFavorite() {
        return favorite;
    }
}

package com.galmetia.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The amount is parsed from a string into an exact BigDecimal.
 */
public class Transaction implements Serializable {
    private int id;
    private BigDecimal amount;
    private String date;
    private Category category;
    private String description;
    private String payee;
    private String memo;
    private String reference;

    public Transaction() {

    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Throws NumberFormatException on text that is not a number, e.g. "12,50", but accepts
     * "12.50".
     */
    public void setAmount(String amount) {
        this.amount = new BigDecimal(amount);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getId() {
        return id;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getPayee() {
        return payee;
    }

    public String getMemo() {
        return memo;
    }

    public String getReference() {
        return reference;
    }

    /**
     * This getter and the ones below need a category to be set, and the colour getters also need a
     * colour. Otherwise they throw NullPointerException.
     */
    public String getCategoryName() {
        return category.getName();
    }

    public int getColourValue() {
        return category.getColour().getColor();
    }

    public int getColourId() {
        return category.getColour().getTextType();
    }

    public String getCategoryDescription() {
        return category.getType();
    }

}

/*
 * Serializable transaction record with amount, note, category, and repeat and due-date details
 * that are kept as unparsed strings. Category name, type and colour are read through the category.
 */
package com.galmetia.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class Transaction implements Serializable {
    private int id;
    private BigDecimal amount;
    private String note;
    private Category category;
    /**
     * The repeat and due-date fields are stored exactly as given and are not parsed or checked
     * here.
     */
    private String repeatInfo;
    private String repeatWhen;
    private String dueDateTime;
    private String periodName;

    public Transaction() {

    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Parsed with new BigDecimal(String), which keeps the scale of the text and throws
     * NumberFormatException on text that is not a number.
     */
    public void setAmount(String amount) {
        this.amount = new BigDecimal(amount);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setRepeatInfo(String repeatInfo) {
        this.repeatInfo = repeatInfo;
    }

    public void setRepeatWhen(String repeatWhen) {
        this.repeatWhen = repeatWhen;
    }

    public void setDueDateTime(String dueDateTime) {
        this.dueDateTime = dueDateTime;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public int getId() {
        return id;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getNote() {
        return note;
    }

    public String getRepeatInfo() {
        return repeatInfo;
    }

    public String getRepeatWhen() {
        return repeatWhen;
    }

    public String getDueDateTime() {
        return dueDateTime;
    }

    public String getPeriodName() {
        return periodName;
    }

    /**
     * This and the three getters below need a category to have been set; the colour getters also
     * need a colour on that category.
     */
    public String getCategoryName() {
        return category.getName();
    }

    public int getColourValue() {
        return category.getColour().getColor();
    }

    public int getColourTextType() {
        return category.getColour().getTextType();
    }

    public String getCategoryType() {
        return category.getType();
    }

}

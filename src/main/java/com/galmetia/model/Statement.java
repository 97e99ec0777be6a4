/*
 * Serializable row for a statement list: a transaction's id, note, date, category, amount, image
 * path and extra text, plus display data saying whether it is the first row of its date and what
 * that date's income and expense totals are. Colour and name getters read through the category.
 */
package com.galmetia.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class Statement implements Serializable {
    private int id;
    private String note;
    private Date date;
    private Category category;
    private BigDecimal amount;
    private String imagePath;
    private String extraInfo;
    /**
     * Set by the caller; the class does not compute it.
     */
    private boolean firstOfDate;
    /**
     * Totals start at ZERO, so reading them before any setter is called gives zero rather than
     * null.
     */
    private BigDecimal totalIncome = BigDecimal.ZERO;
    private BigDecimal totalExpense = BigDecimal.ZERO;
    
    public Statement() {

    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * new BigDecimal(String) keeps the scale written in the text, so "12.50" keeps two decimals;
     * text that is not a number throws NumberFormatException.
     */
    public void setAmount(String amount) {
        this.amount = new BigDecimal(amount);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setFirstOfDate(boolean firstOfDate) {
        this.firstOfDate = firstOfDate;
    }

    public void setTotalIncome(BigDecimal totalIncome) {
        this.totalIncome = totalIncome;
    }

    public void setTotalExpense(BigDecimal totalExpense) {
        this.totalExpense = totalExpense;
    }

    public int getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getDate() {
        return date;
    }

    public Category getCategory() {
        return category;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isFirstOfDate() {
        return firstOfDate;
    }

    public BigDecimal getTotalIncome() {
        return totalIncome;
    }

    public BigDecimal getTotalExpense() {
        return totalExpense;
    }

    /**
     * Needs a category to have been set.
     */
    public String getCategoryName() {
        return category.getName();
    }

    /**
     * Needs both a category and a colour on that category; otherwise the call throws a
     * NullPointerException.
     */
    public int getColourValue() {
        return category.getColour().getColor();
    }

    public int getColourTextType() {
        return category.getColour().getTextType();
    }
}

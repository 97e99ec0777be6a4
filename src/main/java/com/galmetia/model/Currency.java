/*
 * Holds a currency symbol and its display choices as plain ints. The separator indices are turned
 * into characters only when read, through separatorChar, so changing an index through a setter
 * changes the character that the next getter returns.
 */
package com.galmetia.model;

public class Currency {
    private String symbol;
    /**
     * Stored as given; this class does not say which value means which side.
     */
    private int symbolSide;
    private int decimalSeparatorIndex;
    private int thousandsSeparatorIndex;

    public Currency(String symbol, int symbolSide, int decimalSeparatorIndex, int thousandsSeparatorIndex) {
        this.symbol = symbol;
        this.symbolSide = symbolSide;
        this.decimalSeparatorIndex = decimalSeparatorIndex;
        this.thousandsSeparatorIndex = thousandsSeparatorIndex;
    }

    /**
     * Example: decimal index 1 with thousands index 0 yields ',' for decimals and '.' for
     * thousands.
     */
    private char separatorChar(int index) {
        switch (index) {
            case 0: return '.';
            case 1: return ',';
            // Any index other than 0 or 1, including negative ones, maps to a space.
            default: return ' ';
        }
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
    public String getSymbol() {
        return symbol;
    }

    public void setSymbolSide(int symbolSide) {
        this.symbolSide = symbolSide;
    }
    public int getSymbolSide() {
        return symbolSide;
    }

    public void setDecimalSeparatorIndex(int decimalSeparatorIndex) {
        this.decimalSeparatorIndex = decimalSeparatorIndex;
    }
    public int getDecimalSeparatorIndex() {
        return decimalSeparatorIndex;
    }

    public void setThousandsSeparatorIndex(int thousandsSeparatorIndex) {
        this.thousandsSeparatorIndex = thousandsSeparatorIndex;
    }
    public char getDecimalSeparator() {
        return separatorChar(decimalSeparatorIndex);
    }

    public int getThousandsSeparatorIndex() {
        return thousandsSeparatorIndex;
    }
    public char getThousandsSeparator() {
        return separatorChar(thousandsSeparatorIndex);
    }
}

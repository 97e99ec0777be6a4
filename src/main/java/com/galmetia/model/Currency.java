package com.galmetia.model;

public class Currency {
    private String symbol;
    private int decimalPlaces;
    private int thousandsIndex;
    private int decimalIndex;

    public Currency(String symbol, int decimalPlaces, int thousandsIndex, int decimalIndex) {
        this.symbol = symbol;
        this.decimalPlaces = decimalPlaces;
        this.thousandsIndex = thousandsIndex;
        this.decimalIndex = decimalIndex;
    }

    /**
     * Index 0 gives '.', 1 gives ',', and any other value gives a space. With thousands 1 and
     * decimal 0, an amount reads as 1,234.56.
     */
    private char separatorChar(int index) {
        switch (index) {
            case 0: return '.';
            case 1: return ',';
            default: return ' ';
        }
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
    public String getSymbol() {
        return symbol;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }
    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setThousandsIndex(int thousandsIndex) {
        this.thousandsIndex = thousandsIndex;
    }
    public int getThousandsIndex() {
        return thousandsIndex;
    }

    public void setDecimalIndex(int decimalIndex) {
        this.decimalIndex = decimalIndex;
    }
    public char getThousandsSeparator() {
        return separatorChar(thousandsIndex);
    }

    public int getDecimalIndex() {
        return decimalIndex;
    }
    public char getDecimalSeparator() {
        return separatorChar(decimalIndex);
    }
}

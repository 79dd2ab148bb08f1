package com.velnozo.dolphindict.business.objs.common;

/**
 * A training plan (word book). isJoined is 1 when the user has joined it; the effective price is
 * price * priceOff, shown as finalPrice. span is the book's width in a 6-span grid row.
 */
public class TrainNewBook {
    private int id;
    private String name;
    private String desc;
    private String cover;
    private int wordCount;
    private int isJoined;
    private float level;
    private String levelStr;
    private float price;
    private float priceOff;
    private String finalPrice;
    private int typeId;
    private String typeName;
    private int typeIndex;
    private int span;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getCover() {
        return cover;
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getIsJoined() {
        return isJoined;
    }

    public float getLevel() {
        return level;
    }

    public String getLevelStr() {
        return levelStr;
    }

    public float getPrice() {
        return price;
    }

    public float getPriceOff() {
        return priceOff;
    }

    public String getFinalPrice() {
        return finalPrice;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public int getSpan() {
        return span;
    }
}

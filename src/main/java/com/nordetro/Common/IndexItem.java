package com.nordetro.Common;

/**
 * One entry of a letter index: the letter and the list position of its first row.
 */
public class IndexItem {
    public int position;
    public String letter;
    public boolean isActive;

    public IndexItem(int position, String letter, boolean isActive) {
        this.position = position;
        this.letter = letter;
        this.isActive = isActive;
    }
}

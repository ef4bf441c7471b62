/*
 * Holds one selectable option: a display title, the value it stands for, and a selection flag that
 * starts false and is the only field that can change after construction.
 */
package com.jalralin.driver.models;

public class ChoiceItem {

    /** Значение */
    private String value;

    /** Название */
    private String title;

    /** Выбрано или нет */
    private boolean selected = false;

    /**
     * Takes the title first and the value second, the reverse of the field order above.
     */
    public ChoiceItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

}

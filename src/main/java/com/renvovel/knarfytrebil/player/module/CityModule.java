/*
 * Mutable row model for the city picker.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * One row of the city picker: the name from the local city table, its upper-case pinyin used for
 * sorting and the index bar, and whether the row is selected.
 */
public class CityModule {

    private String cityName;
    /**
     * Sorting and grouping of the index bar both depend on this upper-case value.
     */
    private String cityPinyin;
    /**
     * Plain UI state, false by default, toggled through setSelect.
     */
    private boolean select;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityPinyin() {
        return cityPinyin;
    }

    public void setCityPinyin(String cityPinyin) {
        this.cityPinyin = cityPinyin;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}

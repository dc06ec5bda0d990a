package com.eltaza.otrapp2.views;

/**
 * Contract for a header that can be shown, hidden, labelled and checked for being active.
 */
public interface ScrollHeader {

    void show2();

    void hide();

    String getLabel();

    boolean isActive();
}

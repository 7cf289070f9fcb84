/*
 * Wraps WheelView as a three-row picker over SelectorItem entries. setItems gives their labels to
 * the adapter and keeps the items, so a wheel position maps back to a value. getSelectedValue
 * turns the current position into that value; "all", no items or an out-of-range position give an
 * empty string. Selection events are passed to an optional listener with the position and label.
 */
package com.zenverel.appk.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.zenverel.appk.services.AppearanceManager;

import java.util.ArrayList;
import java.util.List;

public class Selector extends WheelView {

    private List<SelectorItem> items;
    private int selectedPosition;
    private OnItemSelectedListener itemSelectedListener;
    /**
     * Holds the labels shown on the wheel; items keeps the matching values at the same indices.
     */
    WheelAdapter adapter = new WheelAdapter();

    public Selector(Context context) {
        this(context, null);
        init();
    }
    public Selector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        init();
    }
    /**
     * Styling only: three visible rows, a 1dp black indicator and 17sp text.
     */
    private void init() {
        setAtmospheric(true);
        setVisibleItemCount(3);
        setIndicator(true);
        setIndicatorColor(Color.BLACK);
        setIndicatorSize(AppearanceManager.dpToPx(1, getContext()));
        setItemTextSize(AppearanceManager.spToPx(17f, getContext()));
    }

    /**
     * Reapplies the stored position after new adapter data; for example, setItems(list, 2) selects
     * the third label.
     */
    private void restoreSelection(){
        setSelectedItemPosition(selectedPosition);
    }

    @Override
    protected void onCurrentItemChanged(int position, Object item) {

    }

    public interface OnItemSelectedListener {
        void onItemSelected(Selector wheelView, int position, String value);
    }

    /**
     * Scrolls to the first item whose value equals value; with no match or no items, the wheel
     * stays as it is.
     */
    public void selectValue(String value){
        if(items != null) {
            int i = 0;
            for (SelectorItem item : items) {
                if (item.getValue().equals(value)) {
                    scrollToPosition(i);
                    break;
                }
                i++;
            }
        }
    }
    public void setItems(List<SelectorItem> newItems, int initialPosition){
        items = newItems;
        ArrayList<String> strItems = new ArrayList<>();
        for(SelectorItem i: newItems){
            strItems.add(i.getLabel());
        }
        selectedPosition = initialPosition;
        adapter.setData(strItems);
        restoreSelection();
    }

    /**
     * The listener receives the label as shown, not the value; callers read the value through
     * getSelectedValue.
     */
    @Override
    protected void onItemSelected(int position, Object item) {
        if(itemSelectedListener != null) {
            String selected = (String) item;
            getSelectedValue();
            itemSelectedListener.onItemSelected(this, position, selected);
        }
    }

    public List<SelectorItem> getItems() {
        return items;
    }

    public String getSelectedValue(){
        SelectorItem selected = null;

        if(items != null && !items.isEmpty()) {
            if(getCurrentItemPosition() > -1 &&
                    getCurrentItemPosition() < items.size())
                selected = items.get(getCurrentItemPosition());
        } else {
            return "";
        }
        // "all" maps to "", the same result as having no selection.
        if(selected != null && !selected.getValue().equals("all"))
            return selected.getValue();
        else
            return "";
    }

    /**
     * Any exception thrown while the wheel draws is printed and dropped instead of propagating.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try{
            super.onDraw(canvas);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        this.itemSelectedListener = listener;
    }
}

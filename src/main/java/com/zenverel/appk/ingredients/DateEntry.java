package com.zenverel.appk.ingredients;

import com.zenverel.appk.services.RecipeRepository;
import com.prolificinteractive.materialcalendarview.CalendarDay;

public class DateEntry {
    private CalendarDay calendarDay;
    private String name;

    /**
     * Pairs a name with a calendar day. The string form is converted through
     * RecipeRepository.parseDate.
     */
    public DateEntry(String name, CalendarDay calendarDay){
        this.name = name;
        this.calendarDay = calendarDay;
    }

    public DateEntry(String name, String date){
        this.name = name;
        this.calendarDay = RecipeRepository.parseDate(date);
    }

    /**
     * Parsed once in the constructor and returned as stored.
     */
    public CalendarDay getDay() {
        return calendarDay;
    }

    public String getName() {
        return name;
    }
}

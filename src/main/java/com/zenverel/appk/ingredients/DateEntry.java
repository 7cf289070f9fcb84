package com.zenverel.appk.ingredients;

import com.zenverel.appk.services.RecipeRepository;
import com.prolificinteractive.materialcalendarview.CalendarDay;

public class DateEntry {
    private CalendarDay calendarDay;
    private String recipeId;

    /**
     * Pairs a recipe id with the calendar day it is planned for. The string form is converted
     * through RecipeRepository.parseDate.
     */
    public DateEntry(String recipeId, CalendarDay calendarDay){
        this.recipeId = recipeId;
        this.calendarDay = calendarDay;
    }

    public DateEntry(String recipeId, String date){
        this.recipeId = recipeId;
        this.calendarDay = RecipeRepository.parseDate(date);
    }

    /**
     * Parsed once in the constructor and returned as stored.
     */
    public CalendarDay getDay() {
        return calendarDay;
    }

    public String getName() {
        return recipeId;
    }
}

package com.eltaza.otrapp2.database.providers;

import java.util.ArrayList;
import java.util.List;

public final class SearchHistory{

    private final List<String> entries = new ArrayList<>();

    private static SearchHistory instance = null;

    public static SearchHistory getInstance(){
        if(instance == null){
            instance = new SearchHistory();
        }
        return instance;
    }

    public final List<String> getEntries(){
        synchronized(this){
            return entries;
        }
    }

    public final void add(String query){
        if(query == null){
            return;
        }
        boolean alreadyExists = false;
        synchronized(this){
            for(String oldQuery : entries){
                if(query.equals(oldQuery)){
                    alreadyExists = true;
                }
            }
            if(!alreadyExists){
                entries.add(query);
            }
        }
    }
}

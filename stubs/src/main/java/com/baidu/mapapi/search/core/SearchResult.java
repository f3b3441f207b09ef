// Stand-in for the Baidu map SDK's SearchResult: the outcome code of a search. This stand-in has no search
// service, so every result it delivers carries RESULT_NOT_FOUND.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public ERRORNO error = ERRORNO.RESULT_NOT_FOUND;

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }
}

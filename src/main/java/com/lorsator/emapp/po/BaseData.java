package com.lorsator.emapp.po;

/**
 * The envelope of a cloud answer: {"code": 1, "data": ...} (codes: http.ResultCode).
 */
public class BaseData<T> {

    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}

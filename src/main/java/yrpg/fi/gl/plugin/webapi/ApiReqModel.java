/*
 * Plain request bean with one string field, set and read only through its getter and setter.
 */
package yrpg.fi.gl.plugin.webapi;

/**
 * 入口参数：data为批量数据的JSON数组文本
 */
public class ApiReqModel {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

package com.android.gmacs.downloader.resumable;

/**
 * Request whose task is a StringTask built for it, returned by getTask.
 */
public class StringRequest extends Request {

    public StringRequest(String url){
        super(url);
        this.task = new StringTask(this);
    }

    @Override
    public Task getTask() {
        return task;
    }
}

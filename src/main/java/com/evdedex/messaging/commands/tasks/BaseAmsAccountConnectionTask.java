package com.evdedex.messaging.commands.tasks;

import com.evdedex.messaging.LpError;
import com.evdedex.messaging.TaskType;

/**
 * One step of a brand's connection flow; the flow sets its brand and callback before execute.
 */
public abstract class BaseAmsAccountConnectionTask {

    public interface TaskCallback {
        void onTaskSuccess();

        void onTaskError(TaskType type, LpError error, Exception exception);
    }

    protected String mBrandId;
    protected TaskCallback mCallback;

    public void setBrandId(String brandId) {
        mBrandId = brandId;
    }

    public void setCallback(TaskCallback callback) {
        mCallback = callback;
    }

    public abstract void execute();

    public abstract String getName();
}
